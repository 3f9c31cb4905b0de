/*
 * Presents two pooled pieces as one buffer: reads drain the first piece before the second, and
 * position and remaining bytes are sums over both. A separate counter keeps the logical position
 * so that repositioning can return the previous one.
 */
package io.zennenex.nightfury.bytebuffer

import java.nio.{BufferUnderflowException, ByteBuffer}

import io.zennenex.nightfury.utils.NFBytesCache

class BeeDualByteBufferIns(a: ByteBuffer, b: ByteBuffer) extends BeeByteBuffer {
  assert(a != null && b != null)

  private var currPos = 0
  override val limit: Int = a.limit() + b.limit()

  override val isEmpty: Boolean = limit == 0

  private var isFree = false

  override def remain(): Int = a.remaining() + b.remaining()

  override def rewind(): Unit = {
    currPos = 0
    a.rewind()
    b.rewind()
  }

  override def position(): Int = a.position() + b.position()

  override def position(target: Int): Int = {
    if (target >= limit)
      throw new IllegalArgumentException

    val pos = currPos

    // With limits 4 and 3, target 5 leaves the first piece fully read and the second at 1.
    if (target < a.limit()) {
      b.position(0)
      a.position(target)
    } else {
      a.position(a.limit())
      b.position(target - a.limit())
    }

    currPos = target
    pos
  }

  override def get(): Byte =
    if (remain() <= 0)
      throw new BufferUnderflowException
    else if (a.remaining() > 0) {
      currPos += 1
      a.get()
    } else {
      currPos += 1
      b.get()
    }

  override def get(dest: Array[Byte], offset: Int, length: Int): Unit = {
    if (remain() < length)
      throw new BufferUnderflowException

    var readOffset = 0
    if (a.remaining() > 0) {
      // Takes what the first piece can give, e.g. 2 of a requested 5, and the rest from the
      // second.
      val l = if (a.remaining() > length) length else a.remaining()
      a.get(dest, offset, l)
      readOffset += l
    }

    if (readOffset < length)
      b.get(dest, offset + readOffset, length - readOffset)

    currPos += length
  }

  /**
    * Returns this buffer's underlying memory to system.
    */
  override def free(): Unit = if (!isFree) {
    // Guarded by the flag so repeated calls return the pieces only once.
    NFBytesCache.freePiece(a)
    NFBytesCache.freePiece(b)
    isFree = true
  }

  override def operateEachUnit(func: (ByteBuffer) => Unit): Unit = {
    func(a)
    func(b)
  }
}
