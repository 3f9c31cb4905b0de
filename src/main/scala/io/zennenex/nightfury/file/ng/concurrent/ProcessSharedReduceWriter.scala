/*
 * Hands out byte ranges for one reduce id across a growing list of fixed-size chunks, rounding
 * each request up to a multiple of 4096 bytes so that a range may span several chunks. Each
 * reservation returns a CompositeChunkWriter over the chunks it covers, and a chunk gets decWriter
 * once no later range can land in it. incWriter and decWriter count active callers; getChunks
 * needs that count at zero before it closes the writer and reports each chunk. All public methods
 * lock on the instance.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.nightfury.file.ChunkDesc
import io.zennenex.nightfury.file.ChunkStat
import io.zennenex.nightfury.file.ng.{CompositeChunkWriter, MemoryChunks}

import scala.collection.mutable.ArrayBuffer

class ProcessSharedReduceWriter(
  val reduceId: Int,
  newChunkRecord: String => ChunkDesc,
  flushFunc: (ChunkDesc, ByteBuffer, Callback[ByteBuffer]) => Unit,
  val CHUNK_SIZE: Int = MemoryChunks.CHUNK_SIZE
) {
  import ProcessSharedReduceWriter._

  private val underlyingChunks = new ArrayBuffer[ChunkWriter]()

  /**
   * For stat purpose
   */
  private var totalWriteSize: Long = 0

  private var alignTotalWriterSize: Long = 0

  /**
   * Starting at CHUNK_SIZE makes the first reservation see a full chunk and open chunk zero.
   */
  var chunkPos: Int = CHUNK_SIZE

  private var closed: Boolean = false

  private val onGoingWriters = new AtomicInteger()

  def incWriter(): this.type = this.synchronized {
    assert(!closed, s"Require writing to a closed reduce writer $reduceId")
    onGoingWriters.incrementAndGet()
    this
  }

  def decWriter(): this.type = this.synchronized {
    onGoingWriters.decrementAndGet()
    this
  }

  def closeForRead(): Unit = this.synchronized {
    if (!closed) {
      closed = true
      // The last chunk is released only here, because later reservations could still have written
      // into it.
      underlyingChunks.lastOption.foreach(_.decWriter())
    }
  }

  /**
   * Always create a composite chunk
   */
  def reserveSizeForPartWrite(rawSize: Int): CompositeChunkWriter = this.synchronized {
    totalWriteSize += rawSize

    assert(rawSize >= 0)
    // A raw size of 5000 becomes 8192, while 4096 stays 4096.
    val size = alignSize(rawSize, ALIGN_SIZE)

    alignTotalWriterSize += size

    // A last chunk with no writers left was already released, so writing resumes in a new chunk at
    // offset zero.
    if (underlyingChunks.lastOption.exists(_.getOnGoingWriterCount == 0)) {
      val cd = newChunkRecord(s"R-$reduceId-C-${underlyingChunks.size}")
      // this chunk is COMPLETED
      underlyingChunks += new ChunkWriter(cd, flushFunc)
      chunkPos = 0
    }
    if (chunkRemainSize >= size) {
      // all data falls in the same chunk
      val ret = new CompositeChunkWriter(
        Array(underlyingChunks.last), underlyingChunks.size - 1, chunkPos, chunkPos + size,
        CHUNK_SIZE, reduceId
      )
      chunkPos = chunkPos + size
      ret
    } else {
      // A full last chunk is released and replaced before the range starts, so stPos is never
      // CHUNK_SIZE.
      if (chunkPos == CHUNK_SIZE) {
        val cd = newChunkRecord(s"R-$reduceId-C-${underlyingChunks.size}")
        // this chunk is completed
        underlyingChunks.lastOption.foreach(_.decWriter())
        underlyingChunks += new ChunkWriter(cd, flushFunc)
        chunkPos = 0
      }

      // write to [stChunkIdx, ndChunkIdx] inclusive
      var sz = size
      val stPos = chunkPos
      val stChunkIdx = underlyingChunks.size - 1
      val needDecWriters = new ArrayBuffer[Int]()
      // With 4096 bytes left and an aligned size of 8192, the current chunk is filled, one chunk
      // is added, and the range ends at offset 4096 in it.
      while (chunkRemainSize < sz) {
        // fill current chunk
        sz -= chunkRemainSize
        needDecWriters += underlyingChunks.length - 1
        val cd = newChunkRecord(s"R-$reduceId-C-${underlyingChunks.size}")
        underlyingChunks += new ChunkWriter(cd, flushFunc)
        chunkPos = 0
      }
      val ndPos = sz
      assert(ndPos != 0)

      val ndChunkIdx = underlyingChunks.size - 1

      val ret = new CompositeChunkWriter(
        underlyingChunks.slice(stChunkIdx, ndChunkIdx + 1).toArray, stChunkIdx, stPos, ndPos,
        CHUNK_SIZE, reduceId
      )
      chunkPos = ndPos
      // Filled chunks get decWriter only after the CompositeChunkWriter holds them.
      needDecWriters.foreach(idx => underlyingChunks(idx).decWriter())
      ret
    }
  }

  def getChunks(): Array[ChunkStat] = this.synchronized {
    assert(onGoingWriters.get == 0)
    closeForRead()
    underlyingChunks.map { chunk =>
      assert(chunk.cd.start != -1)
      assert(chunk.cd.paraIdx != -1)
      ChunkStat(chunk.cd.paraIdx, chunk.cd.start, chunk.getTotalPartCount)
    }.toArray
  }

  private def alignSize(size: Int, alignment: Int): Int = {
    assert(size >= 0)
    if (size % alignment == 0) size
    else (size / alignment + 1) * alignment
  }

  @inline private def chunkRemainSize(): Int = CHUNK_SIZE - chunkPos
}

object ProcessSharedReduceWriter {
  val ALIGN_SIZE = 4096
}
