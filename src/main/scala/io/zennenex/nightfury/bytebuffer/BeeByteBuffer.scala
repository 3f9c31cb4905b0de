package io.zennenex.nightfury.bytebuffer

import java.nio.{BufferUnderflowException, ByteBuffer}

import io.zennenex.nightfury.utils.NFBytesCache

import scala.collection.mutable.ArrayBuffer

/**
  * This is a wrapper of ByteBuffer, it make it easy to use ByteBuffer in memory pool.
  * We can easily hide the complexity of details.
  */
trait BeeByteBuffer {

  val limit: Int
  val isEmpty: Boolean
  // remain read size
  def remain(): Int

  def rewind()

  def position(): Int

  // return old pos
  def position(target: Int): Int

  def get(): Byte

  def get(dest: Array[Byte], offset: Int, length: Int)

  /**
    * Returns this buffer's underlying memory to system.
    */
  def free()

  def operateEachUnit(func: (ByteBuffer) => Unit)
}


object BeeByteBuffer {
  /**
   * Splits len bytes into cache pieces and lets read fill each piece's backing array from offset
   * 0. With a piece size of 4 and len 10, c is 2, so three pieces hold 4, 4 and 2 bytes.
   */
  def buildBeeBuffer(len: Int, read: (Array[Byte], Int, Int) => Unit): BeeByteBuffer = {
    val c = len / NFBytesCache.PieceSize
    if (len == 0)
      EmptyBeeByteBuffer
    else if (c == 0 || len == NFBytesCache.PieceSize) {
      val a = NFBytesCache.mallocPiece()
      read(a.array(), 0, len)
      a.limit(len)
      new BeeSingleByteBufferIns(a)
    }
    else if (c == 1 || len == NFBytesCache.PieceSize * 2) {
      val a = NFBytesCache.mallocPiece()
      val b = NFBytesCache.mallocPiece()
      read(a.array(), 0, a.array().length)
      val blen = len - a.array().length
      read(b.array(), 0, blen)
      b.limit(blen)
      new BeeDualByteBufferIns(a, b)
    } else {
      // Holds c + 1 pieces, one of them for the partial last piece.
      val ab = new ArrayBuffer[ByteBuffer](c + 1)
      var readLen = 0
      while (readLen < len) {
        val buf = NFBytesCache.mallocPiece()
        val ll = len - readLen
        val l = if (ll < buf.capacity()) ll else buf.capacity()
        read(buf.array(), 0, l)
        buf.limit(l)
        ab += buf
        readLen += l
      }
      new BeeMultiByteBufferIns(ab)
    }
  }

  /**
   * This is one shared instance. Every read throws underflow, and free does nothing.
   */
  val EmptyBeeByteBuffer = new BeeByteBuffer {
    /**
      * Returns this buffer's capacity.
      */
    override val limit: Int = 0
    override val isEmpty: Boolean = true

    override def remain(): Int = 0

    override def position(): Int = 0

    override def rewind(): Unit = {}

    override def position(target: Int): Int = 0

    override def get(): Byte = throw new BufferUnderflowException()

    override def get(dest: Array[Byte], offset: Int, length: Int): Unit = throw new BufferUnderflowException()

    /**
      * Returns this buffer's underlying memory to system.
      */
    override def free(): Unit = {}

    override def operateEachUnit(func: (ByteBuffer) => Unit): Unit = {}
  }

}
