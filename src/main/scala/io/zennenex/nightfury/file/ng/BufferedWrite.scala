/*
 * Batches writes into one reused array of bufSize bytes, handing it to flushFunc whenever it
 * fills; close hands over the unfilled tail.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer

class BufferedWrite(bufSize: Int, flushFunc: (ByteBuffer) => Unit) extends PositionedBufferWrite {
  var buf = new Array[Byte](bufSize)
  var bufPos = 0

  override def write(bb: ByteBuffer, pos: Long): Unit = ???

  override def write(bb: ByteBuffer): Int = {
    if (bb.remaining() <= bufSize - bufPos) {
      val num = bb.remaining()
      bb.get(buf, bufPos, num)
      bufPos += num

      num
    } else {
      var num = 0
      var remainNum = bb.remaining()
      val ret = remainNum
      // Example: bufSize 8, bufPos 6, 5 bytes in: 2 fill the array, it is flushed and reused, then
      // 3 are copied, leaving bufPos 3, and 5 is returned.
      while (remainNum > bufSize - bufPos) {
        num = bufSize - bufPos
        bb.get(buf, bufPos, num)
        flushFunc(ByteBuffer.wrap(buf))
        bufPos = 0
        remainNum -= num
      }
      if (remainNum > 0) {
        num = remainNum
        bb.get(buf, bufPos, num)
        bufPos += num
      }
      ret
    }
  }

  def close(): Unit = {
    flushFunc(ByteBuffer.wrap(buf, 0, bufPos))
  }

}
