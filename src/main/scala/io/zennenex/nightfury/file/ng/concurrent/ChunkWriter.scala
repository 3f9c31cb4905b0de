/*
 * Lets several writers fill one shared chunk buffer for a chunk descriptor, then hands that buffer
 * to a flush function once the last writer is done. The writer count starts at one, so the creator
 * counts as a writer, and incWriter adds more. Each write copies bytes at a given offset into a
 * buffer that is allocated on first use. When decWriter brings the count to zero, it flushes the
 * buffer with a callback that returns it to MemoryChunks.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.nightfury.file.ChunkDesc
import io.zennenex.nightfury.file.ng.MemoryChunks

class ChunkWriter(val cd: ChunkDesc, flushFunc: (ChunkDesc, ByteBuffer, Callback[ByteBuffer]) => Unit) {
  /**
   * Starts at 1, so the assert in incWriter rejects adding a writer after the count has already
   * fallen to zero.
   */
  private val writeCount = new AtomicInteger(1)
  private val writePartCount = new AtomicInteger(0)
  @volatile private var writeBuffer: ByteBuffer = _

  def addOnePartWrite() : this.type = {
    writePartCount.incrementAndGet()
    this
  }

  def getOnGoingWriterCount() : Int = writeCount.get()

  def getTotalPartCount() : Int = this.writePartCount.get()

  def incWriter() : this.type = {
    val checkResult = writeCount.incrementAndGet()
    assert(checkResult != 1)
    this
  }

  def decWriter() : Boolean = {
    val res = writeCount.decrementAndGet()
    if (res == 0) {
      flushFunc(cd, writeBuffer, new Callback[ByteBuffer] {
        override def call(arg: ByteBuffer): Unit = MemoryChunks.releaseChunk(arg)
      })
      writeBuffer = null
      true
    } else {
      false
    }
  }

  def write(bb: ByteBuffer, pos: Int): Int = {
    assert(writeCount.get() > 0)

    // Allocate the shared buffer lazily; the first writer to get the lock does it
    if (writeBuffer == null) {
      this.synchronized {
        if (writeBuffer == null) {
          writeBuffer = MemoryChunks.getFreeChunk(MemoryChunks.CHUNK_SIZE)
        }
      }
    }

    // The slice has its own position, so writers copying at different offsets do not race on the
    // shared buffer's position.
    val copyBuffer = writeBuffer.slice()
    val rem = bb.remaining()
    copyBuffer.position(pos)
    copyBuffer.put(bb)
    rem
  }

  override def toString(): String = {
    s"OnGoing: " + this.getOnGoingWriterCount()
  }
}
