/*
 * Writes buffers into a read-write memory map of the file's start, where `position(pos)` sets the
 * shared cursor that `write(bb)` copies at and advances.
 */
package io.zennenex.nightfury.file.ng

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class RAFWrite(raf: RandomAccessFile) extends SeekableWrite {
  /**
   * Maps a fixed 2000 << 20 = 2,097,152,000 bytes, which still fits the Int cast in position(pos).
   */
  val mbb = raf.getChannel.map(FileChannel.MapMode.READ_WRITE, 0, 2000L << 20)

  override def position(pos: Long): Unit = mbb.position(pos.toInt)

  override def write(bb: ByteBuffer): Int = {
    // The remaining count is read before `put` drains `bb`. With 10 bytes left, the method returns
    // 10.
    val remain = bb.remaining()
    mbb.put(bb)
    remain
  }

  override def write(bb: ByteBuffer, pos: Long): Unit = ???

  override def position(): Long = ???

  override def close(): Unit = raf.close()
}
