/*
 * Keeps one current buffer and calls nextByteBuffer whenever it runs dry. A single read never
 * spans two buffers, while skip can advance through several.
 */
package io.zennenex.nightfury.io

import java.io.InputStream

import io.zennenex.nightfury.file.NFByteBuffer

/**
  * Reads data from a sequence of NFByteBuffers, freeing each buffer once it is consumed.
  */
class NFByteBufferInputStream(private var buffers: Iterator[NFByteBuffer], dispose: Boolean = false)
  extends InputStream {

  var buffer: NFByteBuffer = null

  // Construction fails if the iterator has no buffers.
  assert(buffers.hasNext)

  private def nextByteBuffer() = {
    // Frees each drained buffer and rewinds each new one before reading, skipping over empty
    // buffers.
    while ((buffer == null || buffer.remaining() == 0) && buffers.hasNext) {
      if (buffer != null) {
        buffer.freeMemoryByCallee()
      }
      buffer = buffers.next()
      buffer.rewind()
    }
    // If the iterator is exhausted and the last buffer is empty, that buffer is freed and cleared,
    // so later reads return -1.
    if (buffer != null && buffer.remaining == 0) {
      buffer.freeMemoryByCallee()
      buffer = null
    }
    buffer != null && buffer.remaining > 0
  }

  override def read(): Int = {
    if (buffer == null || buffer.remaining() == 0) {
      nextByteBuffer()
      if (buffer == null || buffer.remaining() == 0) {
        -1
      } else {
        buffer.buffer.get() & 0xFF
      }
    } else {
      buffer.buffer.get() & 0xFF
    }
  }

  override def read(dest: Array[Byte]): Int = read(dest, 0, dest.length)

  /**
   * Returns at most what the current buffer holds. For example, 10 bytes left and length 64 yields
   * 10.
   */
  override def read(dest: Array[Byte], offset: Int, length: Int): Int = {
    if (buffer == null || buffer.remaining() == 0) {
      nextByteBuffer()
      if (buffer == null || buffer.remaining() == 0) {
        -1
      } else {
        val amountToGet = math.min(buffer.remaining(), length)
        buffer.buffer.get(dest, offset, amountToGet)
        amountToGet
      }
    } else {
      val amountToGet = math.min(buffer.remaining(), length)
      buffer.buffer.get(dest, offset, amountToGet)
      amountToGet
    }
  }

  /**
   * total counts the bytes still to skip, so bytes - total is the number actually skipped.
   */
  override def skip(bytes: Long): Long = {
    var total = bytes

    def skipCurrent(): Unit = {
      if (buffer != null) {
        if (total < buffer.remaining()) {
          buffer.buffer.position(buffer.buffer.position() + total.toInt)
          total = 0L
        } else {
          val remain = buffer.remaining()
          buffer.buffer.position(buffer.buffer.position() + remain)
          total -= remain
        }
      }
    }

    skipCurrent()
    // Advances to the next buffer only after the current one is drained, and stops when no buffers
    // remain.
    while ((buffer == null || buffer.remaining() == 0) && total > 0L && nextByteBuffer()) {
      skipCurrent()
    }
    bytes - total
  }

}
