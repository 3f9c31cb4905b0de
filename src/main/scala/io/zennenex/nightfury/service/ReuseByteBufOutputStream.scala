/*
 * Lets DataOutput-style writes land directly in a Netty ByteBuf that can be swapped between uses.
 * reuse must be called first to bind a buffer; it also records the buffer's writer index so
 * writtenBytes counts only what was added since then. Multi-byte values use ByteBuf's big-endian
 * writes. writeUTF routes through a DataOutputStream wrapped around this stream, so its bytes also
 * end up in the bound buffer.
 */
package io.zennenex.nightfury.service

import java.io.{DataOutput, DataOutputStream, OutputStream}
import io.netty.buffer.ByteBuf

class ReuseByteBufOutputStream() extends OutputStream with DataOutput {

  private var reuseBuffer: ByteBuf = null
  private var startIndex: Int = 0
  private val utf8out = new DataOutputStream(this)

  def reuse(bb: ByteBuf) = {
    if (bb == null) throw new NullPointerException("buffer")
    reuseBuffer = bb
    // For example, binding a buffer at writerIndex 10 and then calling writeInt leaves writerIndex
    // at 14 and writtenBytes at 4.
    startIndex = buffer.writerIndex
  }

  def writtenBytes: Int = buffer.writerIndex - startIndex

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    if (len == 0) return
    buffer.writeBytes(b, off, len)
  }

  override def write(b: Array[Byte]): Unit = {
    buffer.writeBytes(b)
  }

  override def write(b: Int): Unit = {
    buffer.writeByte(b.asInstanceOf[Byte])
  }

  override def writeBoolean(v: Boolean): Unit = {
    write(if (v) 1 else 0)
  }

  override def writeByte(v: Int): Unit = {
    write(v)
  }

  /**
   * Only the low eight bits of each char are kept, one byte per char.
   */
  override def writeBytes(s: String): Unit = {
    val len = s.length
    var i = 0
    while (i < len) {
      write(s.charAt(i).asInstanceOf[Byte])
      i += 1
    }
  }

  /**
   * Writes the char's 16 bits as one two-byte short.
   */
  override def writeChar(v: Int): Unit = {
    writeShort(v.asInstanceOf[Short])
  }

  override def writeChars(s: String): Unit = {
    val len = s.length
    var i = 0
    while (i < len) {
      writeChar(s.charAt(i))
      i += 1
    }
  }

  override def writeDouble(v: Double): Unit = {
    writeLong(java.lang.Double.doubleToLongBits(v))
  }

  override def writeFloat(v: Float): Unit = {
    writeInt(java.lang.Float.floatToIntBits(v))
  }

  override def writeInt(v: Int): Unit = {
    buffer.writeInt(v)
  }

  override def writeLong(v: Long): Unit = {
    buffer.writeLong(v)
  }

  override def writeShort(v: Int): Unit = {
    buffer.writeShort(v.asInstanceOf[Short])
  }

  override def writeUTF(s: String): Unit = {
    utf8out.writeUTF(s)
  }

  def buffer: ByteBuf = reuseBuffer
}
