/*
 * Forwards each write, seek and close straight to the wrapped FileChannel; the positional write
 * leaves the channel position unchanged, while the plain write advances it.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class FileChannelWrite(channel: FileChannel) extends SeekableWrite {
  override def position(pos: Long): Unit = {
    channel.position(pos)
  }

  override def close(): Unit = channel.close()

  override def write(bb: ByteBuffer): Int = channel.write(bb)

  override def write(bb: ByteBuffer, pos: Long): Unit = {
    channel.write(bb, pos)
  }

  override def position(): Long = channel.position()
}
