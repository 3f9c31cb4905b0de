/*
 * Adapts a Netty ByteBuf to InputStream by consuming its readable bytes. resetByteBuf points the
 * stream at another buffer so the object can be reused.
 */
package io.zennenex.nightfury.io

import java.io.InputStream

import io.netty.buffer.ByteBuf

class ByteBufInputStream(var byteBuf: ByteBuf) extends InputStream {
  override def read(): Int = if (byteBuf.isReadable) byteBuf.readByte() & 0xff else -1

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    val n = Math.min(len, byteBuf.readableBytes())
    byteBuf.readBytes(b, off, n)
    // A request for at least one byte with nothing readable reports end of stream as -1. A
    // zero-length request returns 0.
    if (n == 0 && len > 0) -1 else n
  }

  def resetByteBuf(bb: ByteBuf): ByteBufInputStream = {
    byteBuf = bb
    this
  }
}
