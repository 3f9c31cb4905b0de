/*
 * Wraps a block's buffer and writes little-endian values into the region after its head, through a
 * slice kept as dataBuffer. Relative puts move a shared position that currentOffset reports, while
 * putLongWithIndex writes at a fixed index without moving it.
 */
package io.zennenex.nightfury.linac.file.all

import java.nio.{ByteBuffer, ByteOrder}

import io.zennenex.nightfury.linac.file.all.LinacNFBlock.BlockHeadOffset

class Block(val byteBuffer: ByteBuffer) {
  val dataBuffer: ByteBuffer = {
    // The slice starts at the wrapped buffer's current position, which mallocDataBlock sets to
    // BlockHeadOffset, so index 0 here is the first byte after the head.
    val db = byteBuffer.slice()
    // A slice does not inherit byte order, so little-endian is set again.
    db.order(ByteOrder.LITTLE_ENDIAN)
    db
  }
  val dataBufferLength: Long = byteBuffer.capacity() - BlockHeadOffset

  def position(pos: Int): Unit = {
    dataBuffer.position(pos)
  }

  def put(bytes: Array[Byte]): ByteBuffer = {
    dataBuffer.put(bytes)
  }

  def putBoolean(v: Boolean): ByteBuffer = {
    dataBuffer.put(if (v) 1: Byte else 0: Byte)
  }

  def putByte(v: Byte): ByteBuffer = {
    dataBuffer.put(v)
  }

  def putShort(v: Short): ByteBuffer = {
    dataBuffer.putShort(v)
  }

  def putInt(v: Int): ByteBuffer = {
    dataBuffer.putInt(v)
  }

  def putLong(v: Long): ByteBuffer = {
    dataBuffer.putLong(v)
  }

  def putFloat(v: Float): ByteBuffer = {
    dataBuffer.putFloat(v)
  }

  def putDouble(v: Double): ByteBuffer = {
    dataBuffer.putDouble(v)
  }

  def putLongWithIndex(idx: Int, v: Long): ByteBuffer = {
    dataBuffer.putLong(idx, v)
  }

  def currentOffset: Int = {
    dataBuffer.position()
  }

  def putString(s: String): ByteBuffer = {
    val bytes = s.getBytes("us")
    // The Int prefix counts encoded bytes, not characters.
    putInt(bytes.length)
    put(bytes)
  }
}
