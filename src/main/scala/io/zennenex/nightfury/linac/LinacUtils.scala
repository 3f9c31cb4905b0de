/*
 * Holds a fixed thread pool sized to the CPU count and little-endian encoders, so that every Linac
 * field uses the same byte order.
 */
package io.zennenex.nightfury.linac

import java.nio.{ByteBuffer, ByteOrder}
import java.util.concurrent.Executors

import io.netty.buffer.ByteBuf

object LinacUtils {
  val cores = Runtime.getRuntime.availableProcessors()
  val pool = Executors.newFixedThreadPool(cores)

  val isLinux: Boolean = false

  @inline
  def setByteBufferOrder(bb: ByteBuffer): ByteBuffer =
    bb.order(ByteOrder.LITTLE_ENDIAN)

  @inline
  def writeByteBufInt(bb: ByteBuf, v: Int): Unit =
    bb.writeIntLE(v)

  @inline
  def writeByteBufLong(bb: ByteBuf, v: Long): Unit =
    bb.writeLongLE(v)

  @inline
  def writeByteBufString(bb: ByteBuf, v: String): Unit = {
    // Strings are written as a 4-byte byte length followed by UTF-8 bytes, so an empty string
    // writes only 0.
    val bytes = v.getBytes("utf-8")
    bb.writeIntLE(bytes.length)
    bb.writeBytes(bytes)
  }
}
