/*
 * Writes one map task's shuffle output into a set of bucket files and later reads it back one
 * reducer at a time, each reducer id going to bucket reduceId % bucket count. open creates one
 * appending stream per bucket. Each write after startWriteReduceId appends blocks to that
 * reducer's bucket and records the block's offset and size in memory. finishWrite moves those
 * records into a StreamNFFileIndex, checks every bucket file's length and spills the index to
 * disk. After that, read seeks to the recorded offsets to return a reducer's blocks.
 */
package io.zennenex.nightfury.file

import java.io._

import io.zennenex.nightfury.bytebuffer.BeeByteBuffer
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.NightFury

import scala.collection.mutable.ArrayBuffer

/**
  * Provide a non-thread-safe way to visit files.
  */
class StreamNFFile(nfFile: NFFile) extends NFFileFormat(nfFile) with Logging {

  private var fileTotalSize: Long = 0L
  private var canWrite: Boolean = true
  private var isValid: Boolean = true
  private var mapId: Int = -1
  private var currentReduceId: Int = -1

  /**
   * The bucket count is 1 whenever NightFury is off or the feature is disabled, so every reducer
   * then shares one file; otherwise it is derived from the reducer count.
   */
  private val pchbBucketNum =
    if (!NightFury.nfEnabled || !NightFury.getInstance().isPchbEnable) 1
    else NightFury.getInstance().getPchbNumber(nFFile.reduceNumber)

  private var currentPoses: Array[Long] = new Array[Long](pchbBucketNum)
  /**
   * The index's spill file is named after bucket file 0 with ".index" appended, so delete must
   * remove it separately from the bucket files.
   */
  private var index: StreamNFFileIndex = new StreamNFFileIndex(
    nFFile.reduceNumber,
    new File("%s.index".format(nFFile.getPchbFile(0))),
    pchbBucketNum,
    this)

  private var outputStreams: Array[NFBufferedOutputStream] = new Array[NFBufferedOutputStream](pchbBucketNum)
  private var pchbFiles: Array[File] = new Array[File](pchbBucketNum)
  private var pchbFileSize: Array[Long] = new Array[Long](pchbBucketNum)

  /**
   * For example, with 4 buckets reducer 6 maps to bucket 2, and reducers 2, 6 and 10 share that
   * file.
   */
  private def getPchbBucketId(reduceId: Int) : Int = {
    reduceId % pchbBucketNum
  }

  override def open(): NFFileFormat = {
    var i: Int = 0
    try {
      while (i < pchbBucketNum) {
        pchbFiles(i) = nFFile.getPchbFile(i)
        currentPoses(i) = 0
        // Streams append and positions start at 0, so the length check in finishWrite holds only
        // if each bucket file was empty when opened.
        outputStreams(i) = new NFBufferedOutputStream(new FileOutputStream(pchbFiles(i), true))
        i += 1
      }
    } catch {
      // Closes the streams opened before the failure, then rethrows.
      case t: Throwable =>
        closeOutputStream()
        throw t
    }
    this
  }

  override def canWrite(length: Int): Boolean = canWrite

  /**
   * Must precede write, which uses currentReduceId to choose both the bucket stream and the index
   * slot.
   */
  override def startWriteReduceId(mapId: Int, reduceId: Int): Unit = {
    this.mapId = mapId
    this.currentReduceId = reduceId
  }

  /////////////////////
  // write interface //
  /////////////////////

  private val fileSizeThreshold: Long =
    // The limit applies to each bucket file separately; without NightFury it is 1 TiB.
    if (NightFury.nfEnabled) NightFury.getInstance().NFShuffleFileSizeThreshold
    else 1024L * 1024L * 1024L * 1024L

  /**
   * Per reducer: each block's offset in its bucket file, each block's size, and a one-element
   * running total. The entry stays null until that reducer's first write.
   */
  private var indexWriter: Array[(ArrayBuffer[Long], ArrayBuffer[Int], Array[Int])] =
    new Array[(ArrayBuffer[Long], ArrayBuffer[Int], Array[Int])](nFFile.reduceNumber)

  private var metricsMinSize: Int = Int.MaxValue
  private var metricsMaxSize: Int = Int.MinValue
  private var metricsWriteCount: Int = 0

  /**
   * Average is total bytes over write count, e.g. 300 bytes over 3 writes gives 100; afterwards
   * canWrite reports false.
   */
  override def commitMapTask(mapId: Int, success: Boolean): Unit = {
    if(metricsWriteCount != 0) {
      log.info("Map %s commit status %s, min size %s, max size %s, avg size %s".format(mapId, success,
        metricsMinSize, metricsMaxSize, fileTotalSize.toDouble / metricsWriteCount.toDouble))
    } else {
      log.info("Map %s commit status %s".format(mapId, success))
    }
    isValid = success
    canWrite = false
  }

  override def write(totalSize: Int, content: Iterator[(Array[Byte], Int, Int)]) : Unit = {
    val pchbId = getPchbBucketId(currentReduceId)
    if (totalSize< metricsMinSize) metricsMinSize = totalSize
    if (totalSize> metricsMaxSize) metricsMaxSize = totalSize

    // Totals grow before the threshold check, so an oversize write throws before any of its bytes
    // reach the stream.
    fileTotalSize += totalSize
    pchbFileSize(pchbId) += totalSize
    if (pchbFileSize(pchbId) > fileSizeThreshold)
      throw new RuntimeException("Shuffle file size is too large (>" + fileSizeThreshold + "B)")

    metricsWriteCount += 1
    while (content.hasNext) {
      val v:(Array[Byte], Int, Int) = content.next()
      outputStreams(pchbId).write(v._1, v._2, v._3)
    }
    if (indexWriter(currentReduceId) == null) {
      indexWriter(currentReduceId) = (new ArrayBuffer[Long](8),
        new ArrayBuffer[Int](8),
        new Array[Int](1))
      indexWriter(currentReduceId)._3(0) = 0
    }
    // The offset recorded is the bucket position before this block: a bucket already holding 100
    // bytes gets a 40-byte block at offset 100 and moves to 140.
    indexWriter(currentReduceId)._1 += currentPoses(pchbId)
    indexWriter(currentReduceId)._2 += totalSize
    var bucketSize = indexWriter(currentReduceId)._3(0)
    bucketSize += totalSize
    indexWriter(currentReduceId)._3(0) = bucketSize
    // The Int total wraps negative once it passes 2^31-1 bytes; by then this block's bytes are
    // already in the stream.
    if (bucketSize < 0)
      throw new RuntimeException("Bucket size is too large (>2G) after compress.")
    currentPoses(pchbId) += totalSize
  }

  override def offerMapTask(mapId: Int): Unit = this.mapId = mapId

  override def finishWriteReduceId(mapId: Int, reduceId: Int): Unit = {}

  /**
   * Setting outputStreams to null makes later calls no-ops, and an IOException on one stream is
   * logged so the remaining streams still close.
   */
  private def closeOutputStream(): Unit = {
    if (outputStreams != null) {
      var i : Int = 0
      while (i < pchbBucketNum) {
        val outputStream = outputStreams(i)
        if (outputStream != null) {
          try {
            outputStream.close()
          } catch {
            case e: IOException =>
              logError("Exception happened when close nf write stream: ", e)
          }
        }
        i += 1
      }
      outputStreams = null
    }
  }

  override def close(): NFFileFormat = {
    closeOutputStream()
    this
  }

  /////////////////////
  // read interface  //
  /////////////////////

  def loadIndexIntoMemory() : Unit = {
    assert(isLinacNativeMap)
  }

  /**
   * Reads from the bucket file holding reduceId; obtaining the index may load it, and its bucket
   * neighbours, from the spill file.
   */
  override def read(reduceId: Int): Iterator[NFByteBuffer] = new Iterator[NFByteBuffer]  {
    private val buf = new Array[Byte](4)
    private val pchbBucketId = getPchbBucketId(reduceId)
    private var i: Int = 0
    private val indexes: Array[Long] = index.getIndex(reduceId).indexes
    private val sizes: Array[Int] = index.getIndex(reduceId).sizes

    private var rFile = new RandomAccessFile(pchbFiles(pchbBucketId), "r")

    override def hasNext: Boolean = {
      // The i == 0 case allows one next call for a reducer with no blocks, which yields a
      // zero-length block flagged as the end.
      val res: Boolean = (i < indexes.length) || (i == 0)
      if (!res) {
        close()
      }
      res
    }

    private def readInt(): Int = {
      rFile.readFully(buf, 0, 4)
      ((buf(0) << 24) & 0xFF000000) |
        ((buf(1) << 16) & 0xFF0000) |
        ((buf(2) << 8) & 0xFF00) |
        (buf(3) & 0xFF)
    }

    override def next(): NFByteBuffer = {
      var len : Int = 0
      if (indexes.isEmpty) {
        len = 0
      } else {
        rFile.seek(indexes(i))
        len = sizes(i)
      }
      i += 1
      // With mapId below zero, one end-marker buffer with no data is returned and the file is not
      // read.
      val buffer = if (mapId < 0)
        new NFByteBuffer(-1, 0, blockEnd = true, null)
      else
        // The block number is i - 1, the last block is flagged as the end, and the buffer is
        // filled by rFile.readFully from the seeked offset.
        new NFByteBuffer(mapId, i - 1, i >= indexes.length,
          BeeByteBuffer.buildBeeBuffer(
            len,
            rFile.readFully
          ))
      if (i >= indexes.length)
        close()
      buffer
    }

    // Reached from both hasNext and next; the null guard keeps the index entry and the file from
    // being closed twice.
    private def close(): Unit = {
      if (rFile != null) {
        index.closeIndex(reduceId)
        rFile.close()
        rFile = null
      }
    }
  }

  /////////////////////
  // delete interface //
  /////////////////////

  override def isEmptyFile(): Boolean = fileTotalSize == 0

  override def getFileMapId(): Seq[Int] = Seq(mapId)

  /**
   * Tries the spill file and every bucket file even after one fails; any failure or exception
   * makes the result false.
   */
  override def delete(): Boolean = {
    var success: Boolean = true
    try {
      if (FileUtils.optimisticDelete(index.spillFile)) {
        logDebug(s"[NightFury] Delete index file successfully, ${index.spillFile.getAbsolutePath}")
      } else {
        success = false
        logError(s"[NightFury] Failed to delete index file, ${index.spillFile.getAbsolutePath}")
      }

      pchbFiles.foreach(file => {
        if (FileUtils.optimisticDelete(file)) {
          logDebug(s"[NightFury] Delete PCHB file successfully, ${file.getAbsolutePath}")
        } else {
          success = false
          logError(s"[NightFury] Failed to delete PCHB file, ${file.getAbsolutePath}")
        }
      })

      success
    } catch {
      case e: Throwable =>
        success = false
        logError(s"[NightFury] Exception caught in delete, because ${e.getMessage}")
        success
    }
  }

  override def fastFreeMemoryIfNeeded() : Unit = {
    if (index != null)
      index.closeAllIndexIfNeeded()
  }

  override def finishWrite(): NFFileFormat = {
    var i : Int = 0
    while (i < nFFile.reduceNumber) {
      // Reducers that were never written get empty arrays, so the spill records a count of 0 for
      // them.
      index.index(i).indexes = if (indexWriter(i) == null) Array.empty[Long] else indexWriter(i)._1.toArray
      index.index(i).sizes = if (indexWriter(i) == null) Array.empty[Int] else indexWriter(i)._2.toArray
      i += 1
    }
    indexWriter = null
    i = 0
    while (i < pchbBucketNum) {
      outputStreams(i).finishWrite()
      // Each bucket's tracked position must equal its file length, which ties the recorded offsets
      // to the bytes on disk.
      assert(currentPoses(i) == pchbFiles(i).length(),
        "current position %s, but file length %s".format(currentPoses(i), pchbFiles(i).length()))
      i += 1
    }
    closeOutputStream()
    currentPoses = null
    // The spill drops the in-memory entries, and getIndex reloads them when read needs them.
    index.spillOutOfMemory()
    this
  }
}
