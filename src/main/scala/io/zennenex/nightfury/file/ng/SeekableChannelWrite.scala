/*
 * Adapts a SeekableByteChannel to SeekableWrite by forwarding position, write and close straight
 * to that channel.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

class SeekableChannelWrite(channel: SeekableByteChannel) extends SeekableWrite {
  override def position(pos: Long): Unit = channel.position(pos)

  override def write(bb: ByteBuffer): Int = channel.write(bb)

  override def close(): Unit = channel.close()

  override def write(bb: ByteBuffer, pos: Long): Unit = ???

  override def position(): Long = channel.position()
}
