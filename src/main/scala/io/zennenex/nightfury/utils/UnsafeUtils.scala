/*
 * Reads and writes primitives at byte offsets inside byte arrays through sun.misc.Unsafe, fetched
 * reflectively when the object initializes. Plain methods use native byte order; BE methods
 * reverse the bytes, which gives big-endian only on little-endian hosts. Nothing checks bounds:
 * pos plus the value width must fit in the array.
 */
package io.zennenex.nightfury.utils

import sun.misc.Unsafe

object UnsafeUtils {

  /**
   * Offset of element 0 inside the array object; every pos is added to it.
   */
  private var byteArrayOffset: Long = 0
  private var unsafe: Unsafe = null

  // obtain the Unsafe singleton via reflection
  try {
    val f = classOf[Unsafe].getDeclaredField("theUnsafe")
    if (f == null)
      throw new RuntimeException("JDK version doesn't support unsafe method.")
    f.setAccessible(true)
    unsafe = f.get(null).asInstanceOf[sun.misc.Unsafe]
    byteArrayOffset = unsafe.arrayBaseOffset(classOf[Array[Byte]])
  } catch {
    // Failure is only printed; unsafe stays null, so every accessor then throws
    // NullPointerException.
    case e: Throwable => e.printStackTrace()
  }

  def writeInt(jByteArray: Array[Byte], pos: Int, v: Int) = unsafe.putInt(jByteArray, byteArrayOffset + pos, v)

  /**
   * On a little-endian host, writing 0x01020304 at pos 0 stores bytes 1, 2, 3, 4.
   */
  def writeIntBE(jByteArray: Array[Byte], pos: Int, v: Int) = unsafe.putInt(jByteArray, byteArrayOffset + pos, java.lang.Integer.reverseBytes(v))

  def writeLong(jByteArray: Array[Byte], pos: Int, v: Long) = unsafe.putLong(jByteArray, byteArrayOffset + pos, v)

  def writeLongBE(jByteArray: Array[Byte], pos: Int, v: Long) = unsafe.putLong(jByteArray, byteArrayOffset + pos, java.lang.Long.reverseBytes(v))

  def writeShort(jByteArray: Array[Byte], pos: Int, v: Short) = unsafe.putShort(jByteArray, byteArrayOffset + pos, v)

  def writeShortBE(jByteArray: Array[Byte], pos: Int, v: Short) = unsafe.putShort(jByteArray, byteArrayOffset + pos, java.lang.Short.reverseBytes(v))

  def readInt(jByteArray: Array[Byte], pos: Int): Int = unsafe.getInt(jByteArray, byteArrayOffset + pos)

  def readIntBE(jByteArray: Array[Byte], pos: Int): Int = java.lang.Integer.reverseBytes(unsafe.getInt(jByteArray, byteArrayOffset + pos))

  def writeDouble(jByteArray: Array[Byte], pos: Int, v: Double) = unsafe.putDouble(jByteArray, byteArrayOffset + pos, v)

  def readDouble(jByteArray: Array[Byte], pos: Int) = unsafe.getDouble(jByteArray, byteArrayOffset + pos)

  def readLongBE(jByteArray: Array[Byte], pos: Int) = java.lang.Long.reverseBytes(unsafe.getLong(jByteArray, byteArrayOffset + pos))

  def main(args: Array[String]) {
    println(unsafe)
  }

}
