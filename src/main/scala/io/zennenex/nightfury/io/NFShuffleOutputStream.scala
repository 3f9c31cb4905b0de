/*
 * Sends every write to the writer group's shared buffer, tagged with this stream's reduceId, so
 * streams for many reducers share one buffer. The typed helpers forward to the matching
 * SharedWriterBuffer methods and do no encoding here.
 */
package io.zennenex.nightfury.io

import java.io.OutputStream

class NFShuffleOutputStream(val reduceId: Int, swGroup: NFShuffleWriterGroup) extends OutputStream {

  val compressMemory = swGroup.compressMemory
  val sharedWriterBuffer = swGroup.sharedWriterBuffer

  val reuseBytes = new Array[Byte](8)

  /**
   * toByte keeps only the low 8 bits of b, as OutputStream.write expects.
   */
  override def write(b: Int): Unit = {
    sharedWriterBuffer.write(reduceId, b.toByte)
  }

  override def write(b: Array[Byte]): Unit = {
    sharedWriterBuffer.write(reduceId, b)
  }

  override def write(b: Array[Byte], start: Int, length: Int): Unit = {
    sharedWriterBuffer.write(reduceId, b, start, length)
  }

  /**
   * Nothing is buffered in this object; the data stays in the shared buffer, so there is nothing
   * to flush.
   */
  override def flush(): Unit = {
  }

  def writeInt(i: Int): Unit = {
    sharedWriterBuffer.writeInt(reduceId, i)
  }

  def writeShort(i: Short): Unit = {
    sharedWriterBuffer.writeShort(reduceId, i)
  }

  def writeTwoInt(a: Int, b: Int): Unit = {
    sharedWriterBuffer.writeTwoInt(reduceId, a, b)
  }

  def writeLong(a: Long): Unit = {
    sharedWriterBuffer.writeLong(reduceId, a)
  }

  def writeBytes(bytes: Array[Byte], start: Int, length: Int): Unit = {
    sharedWriterBuffer.write(reduceId, bytes, start, length)
  }

  def writeDouble(d: Double): Unit = {
    sharedWriterBuffer.writeDouble(reduceId, d)
  }

  def writeFloat(f: Float): Unit = {
    sharedWriterBuffer.writeFloat(reduceId, f)
  }
}
