/*
 * Splits shuffle output for reduceNum reducers across flushNum files, each named after nfFile with
 * a "-para-<idx>" suffix. getReduceWriter lazily opens one write channel per file and builds one
 * ProcessSharedReduceWriter per reducer, each bound to newChunkRecord and to flush over those
 * channels. flush hands chunks round-robin to the flush thread groups and records the chosen group
 * in the chunk's paraIdx. prepareRead closes the writers once before readFileChannel reopens the
 * files for reading, and deleteAllFiles closes the write channels and removes the files.
 */
package io.zennenex.nightfury.file.ng

import java.io.{File, RandomAccessFile}
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption._
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

import io.zennenex.nightfury.file._
import io.zennenex.nightfury.file.ng.concurrent._

class NGShuffleInstance(reduceNum: Int, nfFile: NFFile,
                        mode: Int, CHUNK_SIZE: Int) {

  @transient var chunkCount: Int = 0

  @transient var globalChannel: Array[SeekableWrite] = _
  private def shuffleFile(idx: Int) = new File(nfFile.file.getPath + s"-para-${idx}")
  /**
   * Mode 0 uses CREATE_NEW, so it fails if the file already exists, while modes 1 and 2 open with
   * "rw", which creates or reuses the file; any other mode throws a MatchError.
   */
  private def freshFileChannel(idx: Int): SeekableWrite = {
    mode match {
      case 0 =>
        val channel = Files.newByteChannel(shuffleFile(idx).toPath,
          CREATE_NEW, WRITE, SPARSE)
        new SeekableChannelWrite(channel)
      case 1 =>
        val f = shuffleFile(idx)
        val c = new RandomAccessFile(f, "rw").getChannel
        new FileChannelWrite(c)
      case 2 =>
        val f = shuffleFile(idx)
        val raf = new RandomAccessFile(f, "rw")
        new RAFWrite(raf)
    }
  }

  def readFileChannel(): Array[SeekableByteChannel] = {
    (0 until flushNum).map { idx =>
      Files.newByteChannel(
        new File(nfFile.file.getPath + s"-para-${idx}").toPath,
        READ)
    }.toArray
  }

  def releaseFileChannels(arr: Array[SeekableByteChannel]) = {
    arr.foreach(_.close())
  }

  /**
   * The count is updated under the instance lock because reducer writers may request chunk records
   * concurrently.
   */
  private def newChunkRecord(info: String): ChunkDesc = this.synchronized {
    val cr = new ChunkDesc(-1, -1, 0, info)
    chunkCount += 1
    cr
  }

  /**
   * Polls every 40 ms with no timeout, so it blocks until every flush group reports ready.
   */
  def waitUntilFlushReady() = {
    while (!flushGroup.flushReady()) {
      Thread.sleep(40)
    }
  }

  /**
   * The value comes from the "flush" system property and defaults to 10; a non-numeric value
   * throws NumberFormatException during construction.
   */
  val flushNum = System.getProperty("flush", "10").toInt
  val flushGroup: FlushThreadGroups = new FlushThreadGroups(flushNum)

  private val flushCount: AtomicLong = new AtomicLong()
  private def flush(sw: Array[SeekableWrite])
                   (cd: ChunkDesc, bb: ByteBuffer, cb: Callback[ByteBuffer]) = {
    assert(bb.remaining() <= CHUNK_SIZE)

    val v = flushCount.incrementAndGet()

    // spread chunks round-robin over the flush groups
    val groupId = (v & Int.MaxValue).toInt % flushNum
    cd.paraIdx = groupId
    flushGroup.sendFlushRequest(FlushRequest(sw(groupId), cd, bb, cb), groupId)
  }

  private val writers = new Array[ProcessSharedReduceWriter](reduceNum)

  /**
   * The check is repeated inside the lock so that concurrent callers close the writers exactly
   * once.
   */
  @volatile private var firstRead = true
  def prepareRead() = {
    if (firstRead) {
      this.synchronized {
        if (firstRead) {
          firstRead = false
          writers.foreach(_.closeForRead())
        }
      }
    }
  }

  @volatile private var historyDeleteSucc = false
  private val deleteLock = new ReentrantLock()
  /**
   * Once a delete has succeeded, later calls return true immediately; a caller that finds the lock
   * held also returns true without waiting for the other thread's result.
   */
  def deleteAllFiles(): Boolean = {
    if (historyDeleteSucc) {
      historyDeleteSucc
    } else {
      if (deleteLock.tryLock()) {
        try {
          if (!historyDeleteSucc) {
            // the write channels are released with their files
            this.synchronized { if (globalChannel != null) globalChannel.foreach(_.close()) }
            // forall stops at the first failed delete and leaves the flag false, so a later call
            // retries all files.
            historyDeleteSucc = (0 until flushNum).forall { idx =>
              FileUtils.optimisticDelete(shuffleFile(idx))
            }
          }
          historyDeleteSucc
        } finally {
          deleteLock.unlock()
        }
      } else { // deleting by other threads
        true
      }
    }
  }

  def getReduceWriter(rid: Int): ProcessSharedReduceWriter = {
    this.synchronized {
      if (globalChannel == null) {
        globalChannel = new Array[SeekableWrite](flushNum)
        globalChannel.indices.foreach { idx =>
          globalChannel(idx) = freshFileChannel(idx)
        }
        // Captured so that each writer's flush closure writes to this particular channel array.
        val writes = globalChannel
        writers.indices.foreach { idx =>
          writers(idx) = new ProcessSharedReduceWriter(
            idx, newChunkRecord, flush(writes), CHUNK_SIZE)
        }
      }
      writers(rid)
    }
  }
}
