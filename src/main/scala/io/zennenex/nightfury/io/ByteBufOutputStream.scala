/*
 * Adapts a Netty ByteBuf to OutputStream by appending at its writer index. resetByteBuf points the
 * stream at another buffer so the object can be reused.
 */
package io.zennenex.nightfury.io

import java.io.OutputStream

import io.netty.buffer.ByteBuf

// Not thread safe
class ByteBufOutputStream(var byteBuf: ByteBuf) extends OutputStream {
  override def write(b: Int): Unit = byteBuf.writeByte(b)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    byteBuf.writeBytes(b, off, len)
  }

  def resetByteBuf(bb: ByteBuf): Unit = {
    byteBuf = bb
  }
}
