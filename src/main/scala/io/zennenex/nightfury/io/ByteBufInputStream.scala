package io.zennenex.nightfury.io

import java.io.InputStream

import io.netty.buffer.ByteBuf

class ByteBufInputStream(var byteBuf: ByteBuf) extends InputStream {
  override def read(): Int = byteBuf.readByte() & 0xff

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    byteBuf.readBytes(b, off, len)
    len
  }

  /**
   * Swaps in another buffer and returns this stream, so one instance can be reused across buffers.
   */
  def resetByteBuf(bb: ByteBuf): ByteBufInputStream = {
    byteBuf = bb
    this
  }
}
