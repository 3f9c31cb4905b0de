/*
 * Copies one column value from a row byte array into a ByteBuffer, picking a copy function from a
 * table indexed by the column's logical type ordinal. In the row, a flag byte comes before each
 * value, and the value 1 marks null. Fixed-width values are written with their bytes in reverse
 * order, and strings get a reversed 4-byte length followed by their raw bytes. Each copy function
 * moves the buffer position past the field and returns the bytes it wrote. It returns -1 when the
 * buffer limit leaves too little room.
 */
package io.zennenex.nightfury.linac.file

import java.nio.ByteBuffer
import java.util

import io.zennenex.linac.`type`.LinacLogicalTypePB
import io.zennenex.nightfury.linac.file.LinacSerDe._

class LinacSerDe(columnTypes: util.List[LinacLogicalTypePB.LogicalType]) {
  // Touching the companion object runs its initializer, which fills CopyFunctions before serialize
  // can use it.
  init()

  def serialize(columnIdx: Int, rowIdx: Int,
                rowBuffer: Array[Byte], rbi: Int,
                byteBuffer: ByteBuffer,
                bbi: Int, setNullFunc: Int => Unit): Int = {
    // The value begins one byte after this flag, and the flag byte is not counted in the returned
    // size.
    val isNull: Boolean = rowBuffer(rbi) == 1.toByte
    if (isNull) {
      setNullFunc(rowIdx)
    }
    // Only the ten types registered below have an entry, so any other type ordinal finds an empty
    // slot.
    CopyFunctions(columnTypes.get(columnIdx).getTypeId.ordinal())(isNull, rowBuffer, rbi + 1, byteBuffer, bbi)
  }
}

object LinacSerDe {
  /**
   * Shifted values are added without masking, so (0, 0, 1, 2) gives 258.
   */
  def byte2Int(a: Int, b: Int, c: Int, d: Int): Int = (a << 24) + (b << 16) + (c << 8) + (d << 0)

  /**
   * Masking keeps a negative byte from spreading its sign: (0, 0, 0, -1) gives 255, not -1.
   */
  def byte2Int(a: Byte, b: Byte, c: Byte, d: Byte): Int = (a & 0xff) << 24 | (b & 0XFF) << 16 | (c & 0xff) << 8 | d & 0XFF

  /**
   * Checks room against limit, not capacity: bbi 6, need 4, limit 8 gives false.
   */
  private def ensuring(byteBuffer: ByteBuffer, bbi: Int, spaceNeeded: Int): Boolean = bbi + spaceNeeded <= byteBuffer.limit()

  private def copyByte(isNull: Boolean,
                       rowBytes: Array[Byte], rbi: Int,
                       bb: ByteBuffer, bbi: Int): Int = if (ensuring(bb, bbi, 1)) {
    // The absolute puts below leave position alone, so it is set first to sit just past the field.
    bb.position(bbi + 1)
    if (isNull) {
      bb.put(bbi, 0.toByte)
      0
    }
    else {
      bb.put(bbi, rowBytes(rbi))
      1
    }
  } else -1

  private def copyBytes2(isNull: Boolean,
                         rowBytes: Array[Byte], rbi: Int,
                         bb: ByteBuffer, bbi: Int): Int = if (ensuring(bb, bbi, 2)) {
    bb.position(bbi + 2)
    if (isNull) {
      bb.put(bbi + 1, 0.toByte)
      bb.put(bbi + 0, 0.toByte)
      0
    }
    else {
      // Row bytes [0x12, 0x34] land as [0x34, 0x12].
      bb.put(bbi + 1, rowBytes(rbi))
      bb.put(bbi + 0, rowBytes(rbi + 1))
      2
    }

  } else -1

  private def copyBytes4(isNull: Boolean,
                         rowBytes: Array[Byte], rbi: Int,
                         bb: ByteBuffer, bbi: Int): Int = if (ensuring(bb, bbi, 4)) {
    bb.position(bbi + 4)
    if (isNull) {
      bb.put(bbi + 3, 0.toByte)
      bb.put(bbi + 2, 0.toByte)
      bb.put(bbi + 1, 0.toByte)
      bb.put(bbi + 0, 0.toByte)
      0
    }
    else {
      bb.put(bbi + 3, rowBytes(rbi))
      bb.put(bbi + 2, rowBytes(rbi + 1))
      bb.put(bbi + 1, rowBytes(rbi + 2))
      bb.put(bbi + 0, rowBytes(rbi + 3))
      4
    }
  } else -1

  private def copyBytes8(isNull: Boolean,
                         rowBytes: Array[Byte], rbi: Int,
                         bb: ByteBuffer, bbi: Int): Int = if (ensuring(bb, bbi, 8)) {
    bb.position(bbi + 8)
    if (isNull) {
      bb.put(bbi + 7, 0.toByte)
      bb.put(bbi + 6, 0.toByte)
      bb.put(bbi + 5, 0.toByte)
      bb.put(bbi + 4, 0.toByte)
      bb.put(bbi + 3, 0.toByte)
      bb.put(bbi + 2, 0.toByte)
      bb.put(bbi + 1, 0.toByte)
      bb.put(bbi + 0, 0.toByte)
      0
    }
    else {
      bb.put(bbi + 7, rowBytes(rbi))
      bb.put(bbi + 6, rowBytes(rbi + 1))
      bb.put(bbi + 5, rowBytes(rbi + 2))
      bb.put(bbi + 4, rowBytes(rbi + 3))
      bb.put(bbi + 3, rowBytes(rbi + 4))
      bb.put(bbi + 2, rowBytes(rbi + 5))
      bb.put(bbi + 1, rowBytes(rbi + 6))
      bb.put(bbi + 0, rowBytes(rbi + 7))
      8
    }
  } else -1

  private def copyBytesN(isNull: Boolean,
                         rowBytes: Array[Byte], rbi: Int,
                         bb: ByteBuffer, bbi: Int): Int = {
    // The length is read big-endian from the row's first four value bytes, and a null counts as
    // length 0.
    val vLen: Int = if (isNull) 0
    else byte2Int(rowBytes(rbi), rowBytes(rbi + 1), rowBytes(rbi + 2), rowBytes(rbi + 3))
    if (ensuring(bb, bbi, vLen + 4))
      // The bulk put at the end is relative, so it lands right after the 4-byte prefix. It leaves
      // position at bbi + 4 + vLen, so a length of 3 returns 7.
      bb.position(bbi + 4)
    else
      return -1
    if (isNull) {
      bb.put(bbi + 3, 0.toByte)
      bb.put(bbi + 2, 0.toByte)
      bb.put(bbi + 1, 0.toByte)
      bb.put(bbi + 0, 0.toByte)
      0
    } else {
      bb.put(bbi + 3, rowBytes(rbi))
      bb.put(bbi + 2, rowBytes(rbi + 1))
      bb.put(bbi + 1, rowBytes(rbi + 2))
      bb.put(bbi + 0, rowBytes(rbi + 3))
      bb.put(rowBytes, rbi + 4, vLen)
      vLen + 4
    }
  }

  // Indexed by the ordinal of the column's LogicalTypeId
  val CopyFunctions: Array[(Boolean, Array[Byte], Int, ByteBuffer, Int) => Int] = Array.ofDim(LinacSerDeType.PrimitiveCategory.values().length)

  {
    import LinacLogicalTypePB.LogicalTypeId
    // BOOLEAN and BYTE share the one-byte copy, while DATE and DECIMAL64 are moved as 8 bytes like
    // LONG.
    CopyFunctions(LogicalTypeId.BOOLEAN.ordinal()) = copyByte
    CopyFunctions(LogicalTypeId.BYTE.ordinal()) = copyByte
    CopyFunctions(LogicalTypeId.SHORT.ordinal()) = copyBytes2
    CopyFunctions(LogicalTypeId.FLOAT.ordinal()) = copyBytes4
    CopyFunctions(LogicalTypeId.INT.ordinal()) = copyBytes4
    CopyFunctions(LogicalTypeId.LONG.ordinal()) = copyBytes8
    CopyFunctions(LogicalTypeId.DOUBLE.ordinal()) = copyBytes8
    CopyFunctions(LogicalTypeId.DATE.ordinal()) = copyBytes8
    CopyFunctions(LogicalTypeId.DECIMAL64.ordinal()) = copyBytes8
    CopyFunctions(LogicalTypeId.STRING.ordinal()) = copyBytesN

  }

  // Forces initialization of this object
  def init(): Unit = ()
}
