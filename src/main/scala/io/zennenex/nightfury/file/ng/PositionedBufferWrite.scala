/*
 * Writes a buffer either at the current position or at an explicit offset.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer

abstract class PositionedBufferWrite {
  def write(bb: ByteBuffer): Int

  def write(bb: ByteBuffer, pos: Long)
}
