/*
 * Manages one map task's shuffle output, from taking a pooled memory buffer to committing and
 * releasing the task's files. Construction builds one output stream per reducer, opens a file from
 * the file group, and registers the map task with it. Construction also routes each spill from
 * SharedWriterBuffer through CompressMemory as one segment for that reducer. commit drains what
 * remains, commits and releases the files, and frees the buffer once.
 */
package io.zennenex.nightfury.io

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.file.{NFFileFormat, NFFileGroup}
import io.zennenex.nightfury.log.Logging

import scala.collection.mutable.ArrayBuffer

class NFShuffleWriterGroup(val shuffleId: Int, val mapId: Int, val reduceNumber: Int, val nFFileGroup: NFFileGroup) extends Logging {

  var isLinacNativeMap = false

  var memBuffer = NFShuffleChunk.mallocBufferedMemory()

  var bufferFreed = false

  val compressMemory = memBuffer.compressMemory

  val sharedWriterBuffer: SharedWriterBuffer = memBuffer.sharedWriterBuffer

  val nfShuffleOS: Array[NFShuffleOutputStream] = new Array[NFShuffleOutputStream](reduceNumber)

  var shuffleWriteBytes: Long = 0

  val uncommitFile = new ArrayBuffer[NFFileFormat]

  var nfFile: NFFileFormat = _

  {
    var i = 0
    while (i < reduceNumber) {
      nfShuffleOS(i) = new NFShuffleOutputStream(i, this)
      i += 1
    }
  }

  nfFile = nFFileGroup.mallocNFFileFormat(shuffleId)
  nfFile.offerMapTask(mapId)
  uncommitFile += nfFile

  compressMemory.init(nfFile, mapId, reduceNumber, this)

  // Each spill becomes one segment; the flush pushes the codec's buffered bytes into the buffer
  // before stopWrite measures the segment's length.
  sharedWriterBuffer.init(reduceNumber, (wId: Int, iter: Iterator[(Array[Byte], Int, Int)]) => {
    compressMemory.startWrite(wId)
    while (iter.hasNext) {
      val (bytes, start, length) = iter.next()
      compressMemory.outputStream.write(bytes, start, length)
    }
    compressMemory.outputStream.flush()
    compressMemory.stopWrite(wId)
  })

  val nightFury = NightFury.getInstance()

  /**
   * Once the map is marked native, commit neither spills nor flushes the buffer, and it reports 0
   * bytes.
   */
  def switchToLinacNativeShuffle(): NFFileFormat = {
    nfFile.isLinacNativeMap = true
    nfFile.close()
    nfFile
  }

  def commit(success: Boolean): Long = {
    try {
      if (success && !nfFile.isLinacNativeMap) {
        // This step drains all pending data, so that flushToDisk writes every reducer's data.
        sharedWriterBuffer.spillOutToNextBuffer(allData = true)
        compressMemory.flushToDisk()
      }
      uncommitFile.foreach(nfFile => {
        nfFile.commitMapTask(mapId, success)
        assert(!nfFile.canWrite(1))
        nFFileGroup.releaseNFFile(nfFile, !nfFile.canWrite(1), success)
      })
      uncommitFile.clear()
      if (success) {
        if (nfFile.isLinacNativeMap) 0 else shuffleWriteBytes
      } else {
        0
      }
    } catch {
      // Errors are rethrown when committing a success; on a failed task they are only logged.
      case t: Throwable =>
        if (success)
          throw t
        else {
          log.warn("[NightFury] Commit task failure because %s".format(t.getMessage), t)
          0
        }
    } finally {
      // Files that are still listed here were not committed, because the loop above threw, so they
      // are closed and deleted.
      if (uncommitFile.nonEmpty) {
        uncommitFile.foreach(f => {
          f.close()
          f.delete()
        })
        uncommitFile.clear()
      }
      // The bufferFreed flag ensures the pooled buffer is returned at most once, even if commit is
      // called again.
      if (!bufferFreed) {
        compressMemory.clearRef()
        NFShuffleChunk.freeBufferMemory(memBuffer)
        bufferFreed = true
        memBuffer = null
      }
    }
  }

  def getShuffleOutputStream(reduceId: Int): NFShuffleOutputStream = {
    nfShuffleOS(reduceId)
  }

}
