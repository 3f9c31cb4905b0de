/*
 * Buffers bytes bound for a FileOutputStream in a lazily allocated 1 MiB array, flushing it when
 * full and sending large blocks straight to the stream. Callers write with write or writeInt, then
 * call finishWrite to push buffered bytes and drop the array; close does not flush, so finishWrite
 * must come first.
 */
package io.zennenex.nightfury.file

import java.io.FileOutputStream

class NFBufferedOutputStream(val fs: FileOutputStream) {
  val BufferLength = 1024 * 1024
  val DirectWriteToFileSize = BufferLength / 4
  var writerBuffer: Array[Byte] = null
  var writerBufferLength = 0
  private var closed: Boolean = false

  def close(): Unit = {
    if (!closed) {
      closed = true
      fs.close()
    }
  }

  def finishWrite(): Unit = {
    if (writerBufferLength > 0) {
      fs.write(writerBuffer, 0, writerBufferLength)
      writerBufferLength = 0
    }
    writerBuffer = null
  }

  /**
   * Writes big-endian, most significant byte first, one buffered byte per call.
   */
  def writeInt(v: Int): Unit = {
    write((v >> 24) & 0xFF)
    write((v >> 16) & 0xFF)
    write((v >> 8) & 0xFF)
    write(v & 0xFF)
  }

  @inline private def flushBufferToDisk(): Unit = {
    val st = System.nanoTime
    fs.write(writerBuffer, 0, writerBufferLength)
    val nd = System.nanoTime
    writerBufferLength = 0
    // Only buffer flushes are counted and timed; direct block writes are not.
    TestMetrics.totalWriteCount.incrementAndGet()
    TestMetrics.totalWriteTime.addAndGet(nd-st)
  }

  @inline private def writeToBuffer(b: Array[Byte], s: Int, l: Int): Unit = {
    System.arraycopy(b, s, writerBuffer, writerBufferLength, l)
    writerBufferLength += l
  }

  def write(b: Int): Unit = {
    if (writerBuffer == null) {
      writerBuffer = new Array[Byte](BufferLength)
    }

    // Flushes once the buffer holds BufferLength - 1 bytes, so it never fills its last slot.
    if (writerBufferLength + 1 >= BufferLength) {
      flushBufferToDisk()
    }

    writerBuffer.update(writerBufferLength, b.asInstanceOf[Byte])
    writerBufferLength += 1
  }

  /**
   * Returns l. Buffered bytes are flushed first whenever appending would reach BufferLength,
   * keeping stream order. Then blocks over 256 KiB go directly to fs: l = 300000 bypasses the
   * buffer, while l = 1000 is copied in.
   */
  def write(b: Array[Byte], s: Int, l: Int): Int = {
    if (writerBuffer == null) {
      writerBuffer = new Array[Byte](BufferLength)
    }

    if (writerBufferLength > 0) {
      if (writerBufferLength + l < BufferLength) {
        writeToBuffer(b, s, l)
      } else {
        flushBufferToDisk()
        // write big block
        if (l > DirectWriteToFileSize) {
          fs.write(b, s, l)
        } else {
          writeToBuffer(b, s, l)
        }
      }
    } else {
      // write big block
      if (l > DirectWriteToFileSize) {
        fs.write(b, s, l)
      } else {
        writeToBuffer(b, s, l)
      }
    }
    l
  }
}
