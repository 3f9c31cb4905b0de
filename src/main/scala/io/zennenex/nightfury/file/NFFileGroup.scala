/*
 * Tracks the shuffle output files of one shuffle and hands writers freshly opened file formats.
 * Since HasFileReuse is fixed to false, each mallocNFFileFormat allocates a new file with the next
 * id. releaseNFFile finishes the write, or loads the index for native-map files, and keeps the
 * file only when the write succeeded. Readers call hasData and then read, which either chains
 * per-file iterators for a reduce id or passes chunked files to GlobalNGShuffleManager. Both
 * delete methods set hasClosed so later allocations and releases fail their asserts, and lock
 * guards the file list and id counter.
 */
package io.zennenex.nightfury.file

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.file.ng.GlobalNGShuffleManager
import io.zennenex.nightfury.log.Logging

import scala.collection.mutable.ArrayBuffer

class NFFileGroup(val shuffleId: Int, val reduceNumber: Int, val nFFileAllocator: NFFileAllocator) extends Logging {
  /**
   * Read once per group from the nf.use.chunk system property, defaulting to false, so every file
   * this group creates has the same format class.
   */
  val useChunkNFFile = System.getProperty("nf.use.chunk", "false").toBoolean
  /**
   * A zero-length array used only as the monitor for synchronized blocks.
   */
  private val lock = new Array[Byte](0)
  private var lastAccessTime = NightFury.currentTimeMillis
  /**
   * Next file id, starting at 0 and incremented under lock, so ids run 0, 1, 2 in allocation
   * order. getFileStatus in reuse mode depends on files being appended in that same order.
   */
  private var fileIdGen = 0
  val files = new ArrayBuffer[NFFileStatus]()
  var isLinacNativeShuffle: Boolean = false

  // 普通Shuffle的Map细粒度容错: 将NFFile分配给多个Writer, 无须等待一个Map任务完全完成才能Commit数据, 
  // 增加了收集状态等数据归并开销, 默认设为false.
  private val HasFileReuse = false

  // 文件组是否已关闭
  private var hasClosed = false

  def flushAccessTime(): Unit = {
    this.lastAccessTime = NightFury.currentTimeMillis()
  }

  def markAccessTimeout(): Unit = {
    // -1 is below any real clock reading, so this group looks older than every group with a real
    // timestamp.
    this.lastAccessTime = -1L
  }

  def getLastAccessTime: Long = {
    this.lastAccessTime
  }

  @inline def createNFFileInstance(nFFile: NFFile): NFFileFormat = {
    if (useChunkNFFile) new VirtualChunkedNGFile(nFFile)
    else new StreamNFFile(nFFile)
  }

  def mallocNFFileFormat(shuffleId: Int): NFFileFormat = lock.synchronized {
    if (HasFileReuse) {
      val res = files.find(s => !s.inUsed && !s.isFull).getOrElse({
        val id = fileIdGen
        fileIdGen += 1
        val file = nFFileAllocator.allocateFile(shuffleId, id)
        val nfFile = new NFFile(shuffleId, file, id, reduceNumber)
        val nfFileFormat = createNFFileInstance(nfFile)
        val nfFileStatus = NFFileStatus(nfFileFormat, inUsed = false, isFull = false)
        files += nfFileStatus
        nfFileStatus.nfFileFormat.open()
        nfFileStatus
      })
      res.inUsed = true
      flushAccessTime()
      res.nfFileFormat
    } else {
      assert(!hasClosed, "file group is closed")
      val id = fileIdGen
      fileIdGen += 1
      val file = nFFileAllocator.allocateFile(shuffleId, id)
      val nfFile = new NFFile(shuffleId, file, id, reduceNumber)
      val nfFileFormat = createNFFileInstance(nfFile)
      // Formats that report a reusable writer file are rejected here, because this branch opens a
      // new file for each writer.
      if (nfFileFormat.canReuseWriterFile) {
        assert(false, "Can't reuse writer file in this mode")
      }
      nfFileFormat.open()
      flushAccessTime()
      nfFileFormat
    }
  }

  private def getFileStatus(id: Int): NFFileStatus = {
    if (HasFileReuse) files(id)
    else {
      assert(false)
      null
    }
  }

  def releaseNFFile(nfFile: NFFileFormat, isFull: Boolean, isSuccess: Boolean): Unit = lock.synchronized {
    assert(!hasClosed, "file group is closed")
    if (HasFileReuse) {
      getFileStatus(nfFile.nFFile.id).inUsed = false
      if (isFull) {
        getFileStatus(nfFile.nFFile.id).isFull = isFull
        nfFile.finishWrite()
      }
    } else {
      // Native-map files skip finishWrite. A StreamNFFile instead loads its index into memory, and
      // the flag below then stays true for the rest of the group's life.
      if (nfFile.isLinacNativeMap) {
        nfFile match {
          case streamNFFile: StreamNFFile => streamNFFile.loadIndexIntoMemory()
          case _ =>
        }
        isLinacNativeShuffle = true
      } else {
        nfFile.finishWrite()
      }
      // Only successful writes join files, so readers never see output from a failed writer. A
      // failed file is closed and then deleted.
      if (isSuccess) {
        val nfFileStatus = NFFileStatus(nfFile, inUsed = false, isFull = true)
        files += nfFileStatus
      } else {
        nfFile.close()
        nfFile.delete()
      }
    }
    flushAccessTime()
  }

  /**
    * Returns the map ids of the files that are skipped when reading the given reduce.
    */
  def getEmptyDataMapIdByReduce(reduceId: Int): Array[Int] = {
    files.filter(nfs => nfs.nfFileFormat.skipThisFileWhenRead(reduceId))
      .flatMap(_.nfFileFormat.getFileMapId()).toArray
  }

  /**
    * readers should check hasData() first
    */
  def hasData(): Boolean = lock.synchronized {
    files.nonEmpty
  }

  def read(reduceId: Int): Iterator[NFByteBuffer] = lock.synchronized {
    assert(files.nonEmpty)
    // only the head file's format decides the read path
    files.head.nfFileFormat match {
      case _: VirtualChunkedNGFile =>
        logInfo(s"Use chunked nf read for reduce $reduceId")
        // cast files to VirtualChunkedNGFile
        val formats = files.map(file => file.nfFileFormat.asInstanceOf[VirtualChunkedNGFile]).toArray
        GlobalNGShuffleManager.read(formats, reduceId)
      case _ =>
        new Iterator[NFByteBuffer] with Logging {
          private var i = 0
          private var currentIterator: Iterator[NFByteBuffer] = null

          // Check if current iterator has next; If not, move to next file.
          initCurrentIteratorIfNeeded()

          private def initCurrentIteratorIfNeeded(): Unit = {
            // Walks past skipped files and files with empty iterators. For example, if file 0 is
            // skipped, file 1 is empty and file 2 has data, the loop stops with i = 3 and reads
            // from file 2.
            while ((currentIterator == null || !currentIterator.hasNext) && i < files.length) {
              if (!files(i).nfFileFormat.skipThisFileWhenRead(reduceId)) {
                currentIterator = files(i).nfFileFormat.read(reduceId)
              }
              i += 1
            }
          }

          def hasNext: Boolean = {
            if ((currentIterator == null || !currentIterator.hasNext) && i < files.length) {
              initCurrentIteratorIfNeeded()
            }
            currentIterator != null && currentIterator.hasNext
          }

          // Never moves on to the next file itself, so callers must call hasNext before each next.
          def next: NFByteBuffer = {
            currentIterator.next()
          }
        }
    }
  }

  def deleteAllFiles() = {
    lock.synchronized {
      // Blocks further malloc and release calls. The entries stay in files, so hasData still
      // returns true afterwards.
      hasClosed = true
      files.foreach(file => {
        file.nfFileFormat.delete()
      })
    }
    logInfo(s"[NightFury] Finish delete files in FileGroup, shuffleId $shuffleId, reduceNumber $reduceNumber")
  }

  def fastFreeMemory(): Unit = {
    files.foreach { file =>
      if (file.nfFileFormat != null)
        file.nfFileFormat.fastFreeMemoryIfNeeded()
    }
  }

  def deleteAllResources(): Boolean = {
    var success = false
    lock.synchronized {
      hasClosed = true
      fastFreeMemory()
      // forall returns false at the first delete that fails and does not call delete on the files
      // after it.
      success = files.forall(file => file.nfFileFormat.delete())
    }
    logInfo(s"[NightFury] Finish delete files in FileGroup, shuffleId $shuffleId, reduceNumber $reduceNumber")
    success
  }
}
