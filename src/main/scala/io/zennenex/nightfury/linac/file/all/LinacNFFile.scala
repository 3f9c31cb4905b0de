/*
 * Serves a virtual file from in-memory blocks laid out as three headers (a main header, then a
 * master and a non-master database header), then meta blocks, then data blocks. The read method
 * maps a byte position to one of these regions and returns that block's read-only buffer, with
 * position and limit set to the requested window. Vals are set up in declaration order, so the
 * meta blocks are registered before metaTotalSize is computed. That boundary is fixed from then
 * on. Each addMetaBlock call also bumps the master header's block count.
 */
package io.zennenex.nightfury.linac.file.all

import java.nio.ByteBuffer

import io.zennenex.nightfury.linac.file.LinacFile

import scala.collection.mutable.ArrayBuffer

class LinacNFFile(val table: LinacTable, fd: Int, filePath: String) extends LinacFile(fd, filePath) {
  private val headers: Array[LinacNFBlock] = Array(
    new MainNFHeader().init(),
    new DatabaseNFHeader(isMaster = true).init(),
    new DatabaseNFHeader(isMaster = false).init()
  )
  /**
   * The read method finds a header by dividing by this size, so it relies on every header having
   * the first one's size.
   */
  private val headerSize: Int = headers.head.size
  private val headerTotalSize: Long = {
    var total: Long = 0L
    for (header <- headers) {
      total += header.size
    }
    total
  }
  private val masterDatabaseHeader: DatabaseNFHeader = headers(1).asInstanceOf[DatabaseNFHeader]

  private val metaBlocks: ArrayBuffer[LinacNFBlock] = new ArrayBuffer[LinacNFBlock]()
  private val dataBlocks: ArrayBuffer[LinacNFBlock] = new ArrayBuffer[LinacNFBlock]()

  private val metaDataBlock: MetaDataBlock = new MetaDataBlock(table)
  // This has to follow masterDatabaseHeader, since addMetaBlock uses that val and it would still
  // be null if it were declared later.
  addMetaBlock(metaDataBlock)

  private val tableMetaDataBlock: TableMetaDataBlock = new TableMetaDataBlock(table)
  addMetaBlock(tableMetaDataBlock)

  /**
   * With two 256 KiB meta blocks and H header bytes, this comes to H + 524288.
   */
  private val metaTotalSize: Long = {
    var total: Long = 0L
    for (data <- metaBlocks) {
      total += data.size
    }
    total + headerTotalSize
  }

  /**
   * The first meta block's size is used as the stride for both the meta and data regions.
   */
  private lazy val singleBlockSize: Int = metaBlocks.head.size

  private val totalFileSize: Int = Int.MaxValue

  def addMetaBlock(block: LinacNFBlock): Unit = {
    metaBlocks += block.init()
    masterDatabaseHeader.increaseBlockCount()
  }

  def addDataBlock(block: LinacNFBlock): Unit = {
    dataBlocks += block.init()
  }

  def getMetaDataBlockSize(): Int = metaDataBlock.size

  // The file is laid out as headers, then meta blocks, then data blocks each served RepeatDataBlockCount times
  override def read(position: Long, length: Int): ByteBuffer = {
    // Suppose headers were 4096 bytes each: position 5000 would pick header 1 at offset 904.
    if (position < headerTotalSize) {
      val byteBuffer = headers(position.toInt / headerSize).getReadOnlyBufferOnce
      var p = position.toInt % headerSize
      byteBuffer.position(p)
      // The window is not clamped or split across blocks, so p + length must stay within this one
      // buffer.
      byteBuffer.limit(p + length)
      byteBuffer
    }
    else if (position < metaTotalSize) {
      val pos = position - headerTotalSize
      val byteBuffer = metaBlocks((pos / singleBlockSize).toInt).getReadOnlyBufferOnce
      var p = (pos % singleBlockSize).toInt
      byteBuffer.position(p)
      byteBuffer.limit(p + length)
      byteBuffer
    }
    else {
      val pos = position - metaTotalSize
      // Each data block covers RepeatDataBlockCount strides, because its buffer is served that
      // many times with a new id each time.
      val dataSize = singleBlockSize * LinacNFBlock.RepeatDataBlockCount
      val byteBuffer = dataBlocks((pos / dataSize).toInt).getReadOnlyBufferOnce
      var p = (pos % singleBlockSize).toInt
      byteBuffer.position(p)
      byteBuffer.limit(p + length)
      byteBuffer
    }
  }

  def getLength(): Long = totalFileSize

  override def close() = {}

  override def freeByteBuffer(byteBuffer: ByteBuffer) = {}
}

object LinacNFFile {
  def getSampleLinacFile(): LinacNFFile = {
    val tableBuilder = new LinacTableBuilder
    tableBuilder.init("nf")
      .addColumn("a", LogicalColumnType.INTEGER)
      .addColumn("b", LogicalColumnType.INTEGER)
    val table = tableBuilder.commitAndGetLinacTable()
    val nfFile = new LinacNFFile(table, -1, "")
    // With blockIdStart 0, the first id stamped is 1 + 262144 = 262145.
    val dataBlock = new LinacNFPipeDataBlock(table, 0, nfFile.getMetaDataBlockSize())
    // The block is filled before addDataBlock calls init.
    for (i <- 0 until 10000) {
      dataBlock.getDataBlock().putInt(i)
    }
    nfFile.addDataBlock(dataBlock)
    nfFile
  }
}
