/*
 * Values written to a Netty ByteBuf and rebuilt from byte arrays.
 */
package io.zennenex.nightfury.datapipe

import io.netty.buffer.ByteBuf

trait DatapipeSerde [T] {
  def writeToBytebuf(bb: ByteBuf)
  def readFromByteArray(bb: Array[Byte]): T
}
