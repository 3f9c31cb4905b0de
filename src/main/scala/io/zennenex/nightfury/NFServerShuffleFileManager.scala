/*
 * Manages a server's shuffle files and the readers open on them, in two concurrent maps: one keyed
 * by shuffle id, holding each shuffle's NFFileGroup, and one keyed by iterator id, holding each
 * ShuffleReader. Map tasks create a group through getShuffleWriter, and reads only look groups up.
 * Each reader is wrapped around one reduce partition and recorded in its shuffle's iterator-id
 * collection. Lookups refresh access times so that periodic sweeps spare entries still in use,
 * while the fast-cleanup methods drop a whole shuffle at once.
 */
package io.zennenex.nightfury

import java.util.concurrent.ConcurrentHashMap
import java.util.{Map => JMap}

import _root_.io.zennenex.nightfury.NFServerShuffleFileManager.NFShuffleWriterGroupThreadCache
import _root_.io.zennenex.nightfury.file.{NFFileAllocator, NFFileGroup}
import _root_.io.zennenex.nightfury.io.NFShuffleWriterGroup
import _root_.io.zennenex.nightfury.log.Logging
import _root_.io.zennenex.nightfury.service.ByteBufferBlockIteratorCommon.getBlockIteratorIdCollection
import _root_.io.zennenex.nightfury.service._

import scala.collection.JavaConversions._

class NFServerShuffleFileManager {
  private val shuffleFileManager = new ConcurrentHashMap[Int, NFFileGroup]()
  private val readerIteratorManager = new ConcurrentHashMap[ByteBufferBlockIteratorId, ShuffleReader]()
  /**
   * Falls back to 180000 ms, and a value in the property that isn't an integer throws from toInt
   * at construction.
   */
  private val timeWait = System.getProperty("nf.shuffle.session.wait.time", "180000").toInt

  def markShuffleFileTimeOutForFastCleanupInNFServer(shuffleId: Int) = {
    val sfm = shuffleFileManager.get(shuffleId)
    if (sfm != null)
      sfm.markAccessTimeout
  }

  def getNFFileGroup(shuffleId: Int, reduceNumber: Int,
                     callInMapsite: Boolean): NFFileGroup = {
    // Double-checked creation: only map-side calls create a group. Read-side calls get null when
    // the group is absent, and their reduceNumber, passed as -1, is never used.
    var sfm = shuffleFileManager.get(shuffleId)
    if (sfm == null) {
      if (callInMapsite) this.synchronized {
        sfm = shuffleFileManager.get(shuffleId)
        if (sfm == null) {
          sfm = new NFFileGroup(shuffleId, reduceNumber, fileAllocator)
          shuffleFileManager.put(shuffleId, sfm)
        }
      }
    }
    // Map tasks and readers alike refresh the access time, so a group still read is not swept.
    if (sfm != null) sfm.flushAccessTime
    sfm
  }

  def getShuffleWriter(shuffleId: Int, mapId: Int, reduceNumber: Int): NFShuffleWriterGroup = {
    val res = new NFShuffleWriterGroup(shuffleId, mapId, reduceNumber,
      getNFFileGroup(shuffleId, reduceNumber, true))
    // Each call replaces the thread's cached writer, so the cache holds only the most recent
    // writer group built on this thread.
    NFShuffleWriterGroupThreadCache.set(res)
    res
  }

  def cleanupUselessShuffleFile(timeout: Long) = {
    val iter = shuffleFileManager.entrySet().iterator()

    // Groups idle past timeout have all their resources deleted.
    NightFury.cleanupTimeoutElementInContainer[JMap.Entry[Int, NFFileGroup]](
      iter,
      _.getValue.getLastAccessTime,
      elem => s"NFFileGroup:shuffleid-${elem.getValue.shuffleId}",
      _.getValue.deleteAllResources,
      timeout
    )
  }

  def cleanupUselessReaderIterator(timeout: Long) = {
    val iter = readerIteratorManager.entrySet().iterator()
    NightFury.cleanupTimeoutElementInContainer[JMap.Entry[ByteBufferBlockIteratorId, ShuffleReader]](
      iter,
      el =>
        // make closed ShuffleReader quick dead
        if (el.getValue.isClosed) el.getValue.lastAccessTime - timeout + 3000
        else el.getValue.lastAccessTime,
      el => s"ShuffleReader:${el.getKey}",
      _.getValue.close,
      timeout
    )
  }

  def getReaderIterator(networkHostPort: NetworkHostPort,
                        iterId: ByteBufferBlockIteratorId,
                        shuffleId: Int,
                        reduceId: Int): ShuffleReader = {
    var reader = readerIteratorManager.get(iterId)
    if (reader == null)
      this.synchronized {
        reader = readerIteratorManager.get(iterId)
        if (reader == null) {
          // -1 is passed because this lookup never creates a group.
          val nfGroup = getNFFileGroup(shuffleId, -1, false)
          if (nfGroup != null && nfGroup.hasData) {
            reader = new ShuffleReader(
              networkHostPort,
              iterId,
              nfGroup.read(reduceId),
              () => nfGroup.getEmptyDataMapIdByReduce(reduceId)
            )
          } else {
            // With no group or no data, the reader iterates nothing and its empty-map callback
            // returns null.
            reader = new ShuffleReader(
              networkHostPort,
              iterId,
              Iterator(),
              () => null
            )
          }
          // Recording the id lets cleanupReaderIteratorFast find this reader when the shuffle is
          // dropped.
          val collection = getBlockIteratorIdCollection(shuffleId)
          collection.collection.add(iterId)
          readerIteratorManager.put(iterId, reader)
        }
      }
    // Closed readers are not refreshed, so they keep ageing toward the short expiry used in
    // cleanupUselessReaderIterator.
    getBlockIteratorIdCollection(shuffleId).flushAccessTime()
    if (!reader.isClosed)
      reader.flushAccessTime()
    reader
  }

  def removeClosedReaderIterator(iteratorId: ByteBufferBlockIteratorId): Unit = {
    readerIteratorManager.remove(iteratorId)
  }

  /**
   * Only flags the reader. The entry stays until a sweep or removeClosedReaderIterator takes it
   * out.
   */
  def closeReaderIterator(iterId: ByteBufferBlockIteratorId): Unit = {
    val iter = readerIteratorManager.get(iterId)
    if (iter != null) {
      iter.isClosed = true
    }
  }

  def registerMapShuffleInfoToCoord(shuffleId: Int, mapId: Int, attempId: Int, hasShuffleData: Boolean) = {
    val nf = NightFury.getInstance
    val fileGroup = nf.shuffleManager.localShuffleFileManager.getNFFileGroup(shuffleId, -1, false)
    // Requires that a map task on this server has already created the group through
    // getShuffleWriter.
    assert(fileGroup != null)
    val session = nf.sessionManager.newSession
    new NettyClient(nf.nfCoordHostport, verify = false).sendMsg(
      new NFRegisterShuffleInfo(
        nf.nfServerHostport,
        session.sessionId, shuffleId, mapId,
        fileGroup.isLinacNativeShuffle, hasShuffleData, attempId
      ))
    // Blocks the calling thread for up to timeWait while waiting for the coordinator's reply; a
    // failure or timeout recorded on the session is rethrown to the caller.
    session.wait(timeWait)
    // A cause recorded on the session is rethrown here, so the registration failure reaches the
    // caller.
    if (session.getCause != null) throw session.getCause
  }

  def cleanupReaderIteratorFast(shuffleId: Int) = {
    if (ByteBufferBlockIteratorCommon.containsBlockIteratorIdCollection(shuffleId)) {
      getBlockIteratorIdCollection(shuffleId).collection.foreach(id => {
        val reader = readerIteratorManager.remove(id)
        if (reader != null) {
          reader.close
        }
      })
    }
  }

  /**
   * Returns true when there is nothing to delete or deletion succeeded. On failure the group is
   * kept, so a later sweep or call can try again.
   */
  def cleanupShuffleFileFast(shuffleId: Int): Boolean = {
    val fileGroup = shuffleFileManager.get(shuffleId)
    if (fileGroup == null) {
      true
    } else {
      if (fileGroup.deleteAllResources) {
        shuffleFileManager.remove(shuffleId)
        true
      } else {
        false
      }
    }
  }

  /**
   * Lazy, so the NightFury instance is consulted only when the first group is created.
   */
  private lazy val fileAllocator: NFFileAllocator = NightFury.getInstance.nfFileAllocator
}

object NFServerShuffleFileManager extends Logging {
  val NFShuffleWriterGroupThreadCache = new ThreadLocal[NFShuffleWriterGroup]
}
