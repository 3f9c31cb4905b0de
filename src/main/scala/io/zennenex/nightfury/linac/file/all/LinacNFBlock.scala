package io.zennenex.nightfury.linac.file.all

import io.zennenex.nightfury.linac.file.all.LinacNFBlock._

import java.nio.{ByteBuffer, ByteOrder}

object LinacNFBlock {
  val LongSize: Int = 8
  val IntSize: Int = 4
  val CharSize: Int = 1
  val RepeatDataBlockCount: Long = 16384
  val BlockHeadOffset: Int = 8
  val MagicValue: Array[Byte] = "ZCCxLYC".getBytes("us")
  val Flags: Array[Long] = new Array[Long](4)
  val VersionNumber: Int = 27
  val MagicChecksum: Long = 869305093010L

  // init block
  def init(): Unit = {} // invoke this to trigger static block.

  /* Allocates a block whose head holds the checksum; writing starts after the head. */
  def mallocDataBlock(size: Int): Block = {
    val byteBuffer: ByteBuffer = ByteBuffer.allocate(size)
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
    // This absolute put leaves the position at 0; the next line must run before new Block slices,
    // or data would start over the checksum.
    byteBuffer.putLong(0, MagicChecksum)
    byteBuffer.position(BlockHeadOffset)
    new Block(byteBuffer)
  }
}

abstract class LinacNFBlock(val table: LinacTable) {
  LinacNFBlock.init()

  def getDataBlock(): Block

  def init(): LinacNFBlock

  def size(): Int

  /**
   * The block's own buffer is returned, rewound to 0 with the head included and its limit reset to
   * the capacity, so callers share its position.
   */
  def getReadOnlyBufferOnce(): ByteBuffer = {
    //multi-thread not safe class
    val bb = getDataBlock().byteBuffer
    bb.clear()
    bb.slice()
    bb
  }
}

class MainNFHeader extends LinacNFBlock(table = null) {
  private val block: Block = mallocDataBlock(size = size())

  override def size(): Int = 4096

  override def init(): LinacNFBlock = {
    block.put(MagicValue)
    // VersionNumber is widened to an 8-byte long.
    block.putLong(VersionNumber)
    for (i <- Flags.indices) {
      block.putLong(Flags(i))
    }
    this
  }

  override def getDataBlock(): Block = this.block
}

class DatabaseNFHeader(isMaster: Boolean)
  extends LinacNFBlock(table = null) {
  private val block: Block = mallocDataBlock(size = size())
  /**
   * Slots follow the offsets below: a master starts with 1, 0; others with 0, -1.
   */
  private val values: Array[Long] = Array(if (isMaster) 1 else 0,
    if (isMaster) 0 else -1, -1, 0)
  val IterationOffset = 0
  val MetaBlockIdxOffset = 1
  val FreeListOffset = 2
  val BlockCountOffset = 3

  override def init(): LinacNFBlock = {
    for (i <- values.indices) {
      block.putLong(values(i))
    }
    this
  }

  private def setValueInBuffer(fieldOffset: Int, value: Long): ByteBuffer = {
    // Slots are longs, so BlockCountOffset 3 maps to data index 24 (block byte 32).
    block.putLongWithIndex(fieldOffset * LongSize, value)
  }

  def increaseBlockCount(): Unit = {
    values(BlockCountOffset) += 1
    setValueInBuffer(BlockCountOffset, values(BlockCountOffset))
  }

  override def size(): Int = 4096

  override def getDataBlock(): Block = this.block
}
