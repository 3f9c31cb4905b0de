package io.zennenex.nightfury.linac.file.all

class TableMetaDataBlock(table: LinacTable) extends LinacNFBlock(table) {
  private val block: Block = LinacNFBlock.mallocDataBlock(size)
  private val columns: Array[LinacColumn] = table.columns
  private val tupleCount: Long = 5000L

  override def getDataBlock(): Block = block

  private def writeRowGroupBlock() = {
    block.putLong(1L) //table id
    block.putLong(0) //row groupid
    block.putLong(tupleCount) //row count

    for (column <- columns) {
      column.writeStatistics(block)
    }

    for (column <- columns) {
      block.putLong(1L)
      column.markPosition(block.currentOffset)
      // Placeholder, back-patched in the next loop with where this column's pages start.
      block.putLong(Long.MinValue)
    }
    block.putLong(0)

    for (column <- columns) {
      // Relies on markPosition above and on both loops visiting columns in the same order.
      block.putLongWithIndex(column.getMarkPosition, block.currentOffset)
      block.putLong(1L) //table id
      block.putLong(0) //col id
      block.putLong(tupleCount) //tuple count
      block.putLong(2L) //page type
      block.putInt(0) //page content offset
      block.putByte(LinacCompressionType.COMPRESSION_UNCOMPRESSED) //compress type
      column.writeStatistics(block)

      // A second page per column, page type -1, carries validity instead of values.
      block.putLong(1L)
      block.putLong(0) //col id
      block.putLong(tupleCount)
      block.putLong(-1L)
      block.putInt(0)
      block.putByte(LinacCompressionType.COMPRESSION_UNCOMPRESSED)
      column.writeValidity(block)
    }
  }

  override def init(): LinacNFBlock = {
    block.putLong(-1L) //table id placeholder
    for (column <- columns) {
      column.writeStatistics(block)
    }

    writeRowGroupBlock()

    block.putInt(0) //count of table tail meta
    block.putInt(0) //page id
    this
  }

  override def size(): Int = 256 * 1024
}
