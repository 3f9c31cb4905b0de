/*
 * Keeps each reducer's block offsets and sizes for a StreamNFFile and moves them between memory
 * and a spill file. spillOutOfMemory writes every entry and drops it. getIndex then reloads on
 * demand, bringing in all reducers that share the requested reducer's bucket. closeIndex drops
 * entries after reading, and closeAllIndexIfNeeded clears the table after an hour without access
 * or close. Loads, closes, spills and bulk clears synchronize on one lock object.
 */
package io.zennenex.nightfury.file

import java.io._

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

class StreamNFFileIndex(val reduceNumber: Int, val spillFile: File,
                         val pchbBucketNumber: Int, val streamNFFile: StreamNFFile) extends Logging {
  var index: Array[StreamFileIndex] = new Array[StreamFileIndex](reduceNumber)
  private var lastAccessTime: Long = -1L
  private var lastCloseTime: Long = -1L
  private val lock: Array[Byte] = new Array[Byte](0)
  private var closeReduceNumber: Int = 0

  var i : Int = 0
  while (i < index.length) {
    // Placeholders of length -1 are treated by getIndex the same as a missing entry.
    index(i) = new StreamFileIndex(-1)
    i += 1
  }

  /**
   * The check is made outside the lock and again inside it, so concurrent callers for the same
   * missing entry cause one load.
   */
  def getIndex(id: Int) : StreamFileIndex = {
    lastAccessTime = NightFury.getInstance().clock.currentTimeMillis()
    if (index(id) == null || index(id).length == -1) {
      lock.synchronized {
        if (index(id) == null || index(id).length == -1) {
          loadIntoMemory(id)
        }
      }
    }
    index(id)
  }

  def closeIndex(id: Int) : Unit = {
    lock.synchronized{
      lastCloseTime = NightFury.getInstance().clock.currentTimeMillis()
      index(id) = null
      // Counts calls rather than distinct ids, so repeated reads of one reducer also raise it.
      closeReduceNumber += 1
    }
  }

  def closeAllIndexIfNeeded() : Unit = {
    val currentTime = NightFury.getInstance().clock.currentTimeMillis()
    // Clears only when closes exceed the reducer count and both the last access and the last close
    // are over an hour old.
    if (closeReduceNumber > reduceNumber && lastAccessTime > 0 &&
      currentTime - lastAccessTime > 3600 * 1000 &&
      lastCloseTime > 0 &&
      currentTime - lastCloseTime > 3600 * 1000)
      lock.synchronized {
        var i : Int = 0
        while (i < reduceNumber) {
          index(i) = null
          i += 1
        }
        lastAccessTime = -1L
        lastCloseTime = -1L
        closeReduceNumber = 0
      }
  }

  def spillOutOfMemory() : Unit = lock.synchronized{
    // Format per reducer in order: an int count, then that many long offset and int size pairs; 2
    // blocks take 4 + 2 * 12 = 28 bytes.
    val dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(spillFile)))
    try {
      var i: Int = 0
      while (i < reduceNumber) {
        val indexes: Array[Long] = index(i).indexes
        val sizes: Array[Int] = index(i).sizes
        dos.writeInt(indexes.length)
        var j: Int = 0
        while (j < indexes.length) {
          dos.writeLong(indexes(j))
          dos.writeInt(sizes(j))
          j += 1
        }
        index(i) = null
        i += 1
      }
    } catch {
      case e: Throwable =>
        // the entries written are gone from memory: the write fails rather than lose the index
        log.error("Unable to write spill File", e)
        throw e
    } finally {
      dos.close()
    }
  }

  def loadIntoMemory(id: Int): Unit = lock.synchronized {
    var span = id % pchbBucketNumber
    // A negative id leaves a remainder of 0 or below; both the forced -1 and any negative
    // remainder load every reducer.
    if (span >= 0 && id < 0) {
      span = -1 // fetch all
    }
    var dis: DataInputStream = null
    try {
      if (spillFile.exists()) {
        dis = new DataInputStream(new BufferedInputStream(new FileInputStream(spillFile)))
        log.info("[NightFury] file %s, load index size into memory: %d".format(spillFile.getName,
          spillFile.length()))
        var i: Int = 0
        while (i < reduceNumber) {
          var len: Int = 0
          // The file has no table of positions, so entries outside the requested bucket are read
          // past at 12 bytes per block.
          if (span < 0 || i % pchbBucketNumber == span) {
            len = dis.readInt()
            val tmpIndex: StreamFileIndex = new StreamFileIndex(len)
            var j: Int = 0
            while (j < len) {
              tmpIndex.indexes(j) = dis.readLong()
              tmpIndex.sizes(j) = dis.readInt()
              j += 1
            }
            index(i) = tmpIndex
          } else {
            len = dis.readInt()
            val skipTargetLength = 12 * len
            var off: Int = 0
            while (off < skipTargetLength) {
              // skipBytes may skip fewer bytes than asked, so it is called until the whole span is
              // passed.
              val ac = dis.skipBytes(skipTargetLength - off)
              off += ac
            }
          }
          i += 1
        }
      } else {
        // Without a spill file every reducer gets an empty entry instead of a placeholder.
        var i : Int = 0
        while (i < reduceNumber) {
          index(i) = new StreamFileIndex(0)
          i += 1
        }
      }
    } catch {
      // Failures are logged and rethrown, so no caller gets an entry that was not loaded.
      case ioe: Throwable =>
        log.error("Unable to load spill File", ioe)
        throw ioe
    } finally {
      if (dis != null) {
        dis.close()
      }
    }
  }
}
