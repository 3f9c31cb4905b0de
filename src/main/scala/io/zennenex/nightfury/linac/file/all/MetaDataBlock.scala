/*
 * At init, writes a fixed catalogue record into a 256 KiB block. It holds a placeholder long, then
 * one schema "main" with no enums or sequences. Next comes one table "nf" with each column's name,
 * its logical type and a zero byte. The record ends with a zero constraint count and two trailing
 * longs.
 */
package io.zennenex.nightfury.linac.file.all

class MetaDataBlock(table: LinacTable) extends LinacNFBlock(table) {
  private val block: Block = LinacNFBlock.mallocDataBlock(size)
  private val schemaName = "main"
  private val tableName = "nf"
  private val enumCount = 0
  private val seqCount = 0
  private val tableCount = 1
  private val constraintCount = 0
  private val columns = table.columns

  override def getDataBlock(): Block = block

  override def init(): LinacNFBlock = {
    block.putLong(-1L)
    block.putInt(1)
    block.putString(schemaName)
    block.putInt(enumCount)
    block.putInt(seqCount)
    block.putInt(tableCount)

    block.putString(schemaName)
    block.putString(tableName)
    block.putInt(columns.length)
    for (column <- columns) {
      block.putString(column.columnName)
      column.writeLogicType(block)
      block.putByte(0.toByte)
    }
    block.putInt(constraintCount)
    block.putLong(1L)
    block.putLong(8L)
    this
  }

  override def size(): Int = 256 * 1024
}
