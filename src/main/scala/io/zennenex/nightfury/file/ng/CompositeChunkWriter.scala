/*
 * Pools 1 MiB byte buffers and writes one byte stream across a run of chunk writers, starting at
 * stPos in the first chunk, filling middle chunks to CHUNK_SIZE and stopping at ndPos in the last.
 * Each chunk's writer count is raised on construction and lowered once, when a write fills it or
 * else at close.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque

import io.zennenex.nightfury.file.ng.concurrent.ChunkWriter

object MemoryChunks {
  val CHUNK_SIZE: Int = 1024 * 1024

  @transient
  private var totalAllocatedChunks = 0
  val allocDirect = System.getProperty("direct", "true").toBoolean
  val bufs = new LinkedBlockingDeque[ByteBuffer]()
  val INTERNAL_MAX = 2048

  private def allocate(): ByteBuffer = {
    if (allocDirect) {
      ByteBuffer.allocateDirect(CHUNK_SIZE)
    } else {
      ByteBuffer.allocate(CHUNK_SIZE)
    }
  }

  /**
   * Reuses a queued released buffer if there is one; otherwise allocates a new one while fewer
   * than INTERNAL_MAX exist, and past that cap blocks until another thread releases one.
   */
  def getFreeChunk(sz: Int): ByteBuffer = {
    assert(sz == CHUNK_SIZE)
    val bb = bufs.poll()
    var ret: ByteBuffer = null

    if (bb == null) {
      ret = MemoryChunks.synchronized {
        if (totalAllocatedChunks < INTERNAL_MAX) {
          totalAllocatedChunks += 1
          allocate()
        }
        else null
      }

      // allocation limit reached: block until a chunk is released
      if (ret == null) {
        ret = bufs.take()
      }
    } else {
      ret = bb
    }

    ret.rewind()
    assert(ret.remaining() == CHUNK_SIZE)
    ret
  }

  def releaseChunk(bb: ByteBuffer): Unit = {
    bufs.putLast(bb)
  }
}

class CompositeChunkWriter(val chunks: Array[ChunkWriter],
                           val firstChunkIdx: Int,
                           val stPos: Int,
                           val ndPos: Int,
                           val CHUNK_SIZE: Int, private val reduceId: Int) extends PositionedBufferWrite {
  chunks.foreach {
    _.incWriter()
  }
  /**
   * Marks chunks already given decWriter during write, so close skips them.
   */
  val decWriterBitSet = new java.util.BitSet(chunks.length)
  var curPos = stPos
  var chunkIdx = 0
  private var curWriter: ChunkWriter = chunks(chunkIdx)

  @inline private def chunkRemainSize() = {
    if (chunkIdx == chunks.length - 1) {
      ndPos - curPos
    } else {
      CHUNK_SIZE - curPos
    }
  }

  private def moveToNextWriter(): Unit = {
    curPos = 0
    chunkIdx += 1
    curWriter = if (chunkIdx < chunks.length) {
      chunks(chunkIdx)
    } else {
      null
    }
  }

  def close(): Unit = {
    var pos = 0
    while (pos < chunks.length) {
      pos = decWriterBitSet.nextClearBit(pos)
      if (pos < chunks.length) {
        chunks(pos).decWriter()
      }
      pos += 1
    }
  }

  override def write(bb: ByteBuffer): Int = {
    val writeSize = bb.remaining()
    if (writeSize <= chunkRemainSize()) {
      curWriter.write(bb, curPos)
      curPos = curPos + writeSize
    } else {
      // composite chunk
      var writeRemainSize = writeSize

      // Example: CHUNK_SIZE 100, curPos 90, 30 bytes: 10 go to this chunk at 90, it gets decWriter
      // and its bit is set, then 20 go to the next chunk at 0.
      while (writeRemainSize > chunkRemainSize()) {
        assert(chunkIdx != chunks.length - 1)
        // The limit is narrowed to what this chunk can take; the last write's limit lands back on
        // the caller's original limit.
        bb.limit(bb.position() + chunkRemainSize())
        curWriter.write(bb, curPos)
        // Must run before moveToNextWriter, which resets curPos and so changes chunkRemainSize.
        writeRemainSize -= chunkRemainSize()
        curWriter.decWriter()
        decWriterBitSet.set(chunkIdx)
        moveToNextWriter()
      }

      if (writeRemainSize > 0) {
        bb.limit(bb.position() + writeRemainSize)
        assert(writeRemainSize <= ndPos)
        curWriter.write(bb, curPos)
        curPos += writeRemainSize
      }
    }

    writeSize
  }

  override def write(bb: ByteBuffer, pos: Long): Unit = ???
}
