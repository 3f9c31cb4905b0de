/*
 * Picks a shared writer buffer implementation from the configured pool algorithm name and declares
 * the interface that writers share. init takes the writer count and a spill callback that receives
 * a writer id and an iterator of (array, start, length) slices. Writers then write raw bytes and
 * primitives under their own id.
 */
package io.zennenex.nightfury.io

import io.zennenex.nightfury.NightFury

object SharedWriterBuffer {
  def getSharedWriterBuffer(capacity: Int): SharedWriterBuffer = {
    // The match ignores case, so "Chunk" and "CHUNK" both select the chunk buffer, while any
    // unrecognised name throws.
    NightFury.getInstance.NFByteBufferPoolAlg.toLowerCase match {
      case "chunk" => new ChunkSharedWriterBuffer(capacity)
      case "ring" => ???
      case _ => throw new RuntimeException("Unsuppported buffer algorithms %s"
          .format(NightFury.getInstance.NFByteBufferPoolAlg))
    }
  }
}

abstract class SharedWriterBuffer(capacity: Int) {

  def init(writerNum: Int, spillOutFunc: (Int, Iterator[(Array[Byte], Int, Int)]) => Unit): Unit

  def spillOutToNextBuffer(allData: Boolean): Unit

  def write(writerId: Int, v: Byte): Unit

  def write(writerId: Int, buf: Array[Byte], start: Int, length: Int): Unit

  def writeInt(writerId: Int, i: Int): Unit

  def writeShort(writerId: Int, s: Short): Unit

  def writeTwoInt(writerId: Int, a: Int, b: Int): Unit

  def writeLong(writerId: Int, l: Long): Unit

  def writeDouble(writerId: Int, d: Double): Unit

  def writeFloat(writerId: Int, f: Float): Unit

  /**
   * An empty array reaches the ranged write as start 0 and length 0.
   */
  def write(writerId: Int, a: Array[Byte]): Unit = {
    write(writerId, a, 0, a.length)
  }

  def close(): Unit
}
