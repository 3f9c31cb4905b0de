/*
 * Adds reading and setting the write position, and closing, to positioned buffer writes.
 */
package io.zennenex.nightfury.file.ng

abstract class SeekableWrite extends PositionedBufferWrite {
  def position(pos: Long): Unit

  def close(): Unit

  def position(): Long
}
