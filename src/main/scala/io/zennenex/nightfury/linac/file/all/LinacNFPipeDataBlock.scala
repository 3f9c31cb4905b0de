package io.zennenex.nightfury.linac.file.all

import java.nio.ByteBuffer

/**
  * a data block that is served repeatedly;
  * each read stamps the next block id into the block header
  */
class LinacNFPipeDataBlock(table: LinacTable, blockIdStart: Int, blockIdOffset: Int) extends LinacNFBlock(table) {
  private val block: Block = LinacNFBlock.mallocDataBlock(size)
  private val columns: Array[LinacColumn] = table.columns
  /**
   * Offset of the 8-byte id slot, set by init.
   */
  private var nextBlockIdPosition: Int = 0
  private var nextBlockId: Int = 1

  override def getDataBlock(): Block = block

  override def init(): LinacNFBlock = {
    nextBlockIdPosition = block.currentOffset
    block.putLong(-1L)
    this
  }

  // currently a no-op: data passes through without synchronisation
  private def waitDataReady(): Unit = {}

  override def getReadOnlyBufferOnce(): ByteBuffer = {
    waitDataReady()
    // The id is stamped before each buffer is handed out, so consecutive reads see ids n, n+1 and
    // so on.
    block.putLongWithIndex(nextBlockIdPosition,
      blockIdStart * LinacNFBlock.RepeatDataBlockCount + nextBlockId + blockIdOffset)
    nextBlockId += 1
    super.getReadOnlyBufferOnce()
  }

  override def size(): Int = 256 * 1024
}
