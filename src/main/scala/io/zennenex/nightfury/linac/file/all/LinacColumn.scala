/*
 * Describes a file column by its name and two one-byte type codes, and writes its type header,
 * validity flags and fixed statistics into a Block. writeStatistics writes both flags, then calls
 * writeValue twice, once with the type's minimum and once with its maximum, each value prefixed
 * through writeLogicType. The two objects at the end hold the codes that logicalColumnType is
 * matched against. A column also keeps a marked position that getMarkPosition returns once and
 * then clears.
 */
package io.zennenex.nightfury.linac.file.all

import java.nio.ByteBuffer

case class LinacColumn(columnName: String, logicalColumnType: Byte, extraTypeInfoType: Byte) {
    /**
     * Both flags are always true, so every validity or statistics header written here starts with
     * two true booleans.
     */
    val canHaveNull = true
    val canHaveNoNull = true
    /**
     * A value of -1 means no position is marked; getMarkPosition puts it back after each read.
     */
    private var markPosition: Int = -1

    def writeLogicType(block: Block): Unit = {
        block.putByte(logicalColumnType)
        block.putByte(extraTypeInfoType)
    }

    /**
     * Each value is framed as the type code, the extra type code and a false flag, then whatever
     * writeValueFunc puts, so callers supply only the payload.
     */
    def writeValue(block: Block, writeValueFunc: () => Unit) = {
        writeLogicType(block)
        block.putBoolean(false)
        writeValueFunc()
    }

    def markPosition(pos: Int): Unit = markPosition = pos

    // Returns the marked position and resets the mark
    def getMarkPosition(): Int = {
        val p = markPosition
        markPosition = -1
        p
    }

    /**
     * Returns the result of the second putBoolean, which yields a ByteBuffer.
     */
    def writeValidity(block: Block): ByteBuffer = {
        block.putBoolean(canHaveNull)
        block.putBoolean(canHaveNoNull)
    }

    def writeStatistics(block: Block) = {
        block.putBoolean(canHaveNull)
        block.putBoolean(canHaveNoNull)
        // For an INTEGER column, the flags are followed by 13, its extra code, false and
        // Int.MinValue, then 13, its extra code, false and Int.MaxValue. Only these seven codes
        // are handled; any other code throws.
        logicalColumnType match {
            case LogicalColumnType.BOOLEAN =>
                writeValue(block, () => block.putBoolean(false))
                writeValue(block, () => block.putBoolean(true))
            case LogicalColumnType.TINYINT =>
                writeValue(block, () => block.putByte(Byte.MinValue))
                writeValue(block, () => block.putByte(Byte.MaxValue))
            case LogicalColumnType.SMALLINT =>
                writeValue(block, () => block.putShort(Short.MinValue))
                writeValue(block, () => block.putShort(Short.MaxValue))
            case LogicalColumnType.INTEGER =>
                writeValue(block, () => block.putInt(Int.MinValue))
                writeValue(block, () => block.putInt(Int.MaxValue))
            case LogicalColumnType.BIGINT =>
                writeValue(block, () => block.putLong(Long.MinValue))
                writeValue(block, () => block.putLong(Long.MaxValue))
            case LogicalColumnType.FLOAT =>
                writeValue(block, () => block.putFloat(Float.MinValue))
                writeValue(block, () => block.putFloat(Float.MaxValue))
            case LogicalColumnType.DOUBLE =>
                writeValue(block, () => block.putDouble(Double.MinValue))
                writeValue(block, () => block.putDouble(Double.MaxValue))
            case _ =>
                // TODO: now we only write statistics data of simple columns
                throw new Exception("Unsupported type")
        }
    }
}

object LogicalColumnType {
    val INVALID: Byte = 0
    val SQLNULL: Byte = 1
    val UNKNOWN: Byte = 2
    val ANY: Byte = 3
    val USER: Byte = 4

    val BOOLEAN: Byte = 10
    val TINYINT: Byte = 11
    val SMALLINT: Byte = 12
    val INTEGER: Byte = 13
    val BIGINT: Byte = 14
    val DATE: Byte = 15
    val TIME: Byte = 16
    val TIMESTAMP_SEC: Byte = 17
    val TIMESTAMP_MS: Byte = 18
    val TIMESTAMP: Byte = 19
    val TIMESTAMP_NS: Byte = 20
    val DECIMAL: Byte = 21
    val FLOAT: Byte = 22
    val DOUBLE: Byte = 23
    val CHAR: Byte = 24
    val VARCHAR: Byte = 25
    val BLOB: Byte = 26
    val INTERVAL: Byte = 27
    val UTINYINT: Byte = 28
    val USMALLINT: Byte = 29
    val UINTEGER: Byte = 30
    val UBIGINT: Byte = 31
}

object ExtraTypeInfoType {
    val INVALID_TYPE_INFO: Byte = 0
    val DECIMAL_TYPE_INFO: Byte = 1
    val STRING_TYPE_INFO: Byte = 2
    val LIST_TYPE_INFO: Byte = 3
    val STRUCT_TYPE_INFO: Byte = 4
    val ENUM_TYPE_INFO: Byte = 5
    val USER_TYPE_INFO: Byte = 6
}
