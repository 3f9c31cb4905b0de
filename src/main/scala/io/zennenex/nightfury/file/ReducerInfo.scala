/*
 * Tracks the parts written for one reduce id into a composite chunk writer. Each part is counted,
 * added to the byte total, located by a ShufflePartDesc, then written as an int length head
 * followed by its content slices. getStat summarises the counts, and freeMemory drops the
 * descriptors.
 */
package io.zennenex.nightfury.file

import java.nio.ByteBuffer

import io.zennenex.nightfury.file.ng.{CompositeChunkWriter, PositionedBufferWrite}

import scala.collection.mutable.ArrayBuffer

class ReducerInfo(val reduceId: Int) {

  var partCount: Int = 0
  var totalDataSize: Long = 0
  var partDescs = new ArrayBuffer[ShufflePartDesc]()

  private def writeInt(i: Int, writer: PositionedBufferWrite): Unit = {
    writer.write(ByteBuffer.wrap(VirtualChunkedNGFile.intToBytes(i)))
  }

  def freeMemory(): Unit = {
    partDescs = null
  }

  def getStat(): String = {
    "id: %s, partCount: %s, data bytes: %.2fKB, avg: %.2f KB".format(reduceId, partCount
      , totalDataSize / 1024.0, (totalDataSize.toDouble / partCount.toDouble) / 1024.0)
  }

  def closeWrite(): Unit = {}

  def writeOnePart(totalSize: Int, content: Iterator[(Array[Byte], Int, Int)], externalWriter: CompositeChunkWriter) = {

    externalWriter.chunks.foreach(_.addOnePartWrite())

    totalDataSize += totalSize
    partCount += 1
    // Captured before the head is written, so the descriptor points at the start of this part.
    partDescs += ShufflePartDesc(externalWriter.firstChunkIdx, externalWriter.stPos)

    writeInt(totalSize, externalWriter) // write head
    content.foreach { case (bytes, offset, len) => externalWriter.write(ByteBuffer.wrap(bytes, offset, len)) } // write content
  }
}
