/*
 * Exposes a ByteBuffer through the seekable channel API; reads and writes move the buffer's own
 * position, and size reports the buffer's limit.
 */
package io.zennenex.nightfury.file

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

class ByteBufferByteChannel(buf: ByteBuffer) extends SeekableByteChannel {

  assert(buf.position() == 0)

  override def read(dst: ByteBuffer): Int = {
    // End of stream once the buffer has no bytes left.
    if (!buf.hasRemaining) return -1
    val sz = dst.remaining()
    val oldLimit = buf.limit()
    // Caps the limit so dst.put cannot overflow dst: with position 10, 4 bytes free in dst and
    // limit 100, the temporary limit is 14, then the old limit is restored.
    val newLimit = math.min(buf.position() + sz, oldLimit)
    val st = dst.position()
    buf.limit(newLimit)
    dst.put(buf)
    buf.limit(oldLimit)
    val nd = dst.position()
    nd - st
  }

  override def write(src: ByteBuffer): Int = {
    val ret = src.remaining()
    buf.put(src)
    ret
  }

  override def position(): Long = buf.position()

  override def position(newPosition: Long): SeekableByteChannel = {
    buf.position(newPosition.toInt)
    this
  }

  override def size(): Long = buf.limit()

  override def truncate(size: Long): SeekableByteChannel = ???

  override def isOpen(): Boolean = true

  override def close(): Unit = ()
}
