/*
 * Defines the buffer unit returned by shuffle file reads and the contract each file format
 * implements. NFByteBuffer pairs a BeeByteBuffer with its map id and part number, and a null
 * buffer marks end of data. NFFileFormat declares map-side calls that offer, write and commit map
 * output per reduce id, and a per-reduce read that yields these buffers.
 */
package io.zennenex.nightfury.file

import io.zennenex.nightfury.bytebuffer.BeeByteBuffer

case class NFByteBuffer(mapId: Int, mapBlockPartId: Int, blockEnd: Boolean, buffer: BeeByteBuffer) {
  var throwable: Throwable = null
  @transient var isBufferFree = false

  override def toString(): String = {
    s"NFByteBuffer(mapId = $mapId, sequenceId = $mapBlockPartId, blockEnd = $blockEnd, $buffer)"
  }

  /**
   * The flag makes freeing happen at most once, and a null EOF buffer is skipped.
   */
  def freeMemoryByCallee(): Unit = {
    if (null != buffer && !isBufferFree) {
      buffer.free()
      isBufferFree = true
    }
  }

  def remaining(): Int = buffer.remain()

  def rewind(): NFByteBuffer = {
    buffer.rewind()
    this
  }

  def isEOF: Boolean = buffer == null

  /**
   * Gives 0 for EOF or an empty buffer, otherwise the limit rather than the remaining bytes.
   */
  def size(): Int = if (buffer != null && !buffer.isEmpty) buffer.limit else 0
}

abstract class NFFileFormat(val nFFile: NFFile) {

  val EmptyByteBuffer = BeeByteBuffer.EmptyBeeByteBuffer

  /**
   * Part 0 with blockEnd true makes a single-part empty block for mapId.
   */
  def emptyNFByteBuffer(mapId: Int) = NFByteBuffer(mapId, 0, true, EmptyByteBuffer)

  def open(): NFFileFormat

  def close(): NFFileFormat

  def finishWrite(): NFFileFormat

  def canWrite(length: Int): Boolean

  def canReuseWriterFile = false

  def offerMapTask(mapId: Int)

  def commitMapTask(mapId: Int, success: Boolean)

  def startWriteReduceId(mapId: Int, reduceId: Int)

  def write(totalSize: Int, content: Iterator[(Array[Byte], Int, Int)])

  def finishWriteReduceId(mapId: Int, reduceId: Int)

  def read(reduceId: Int): Iterator[NFByteBuffer]

  def isEmptyFile(): Boolean = false

  def skipThisFileWhenRead(reduceId: Int) = false

  def getFileMapId(): Seq[Int] = Seq()

  def delete(): Boolean

  var isLinacNativeMap = false

  /**
    * Frees the underlying memory early where the implementation needs it.
    */
  def fastFreeMemoryIfNeeded(): Unit

}
