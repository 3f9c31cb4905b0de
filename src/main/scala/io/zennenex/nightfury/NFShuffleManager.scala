/*
 * Holds ShuffleInfo metadata on both the coordinator and the servers, with isCoord choosing the
 * role. On the coordinator, the driver registers each shuffle, map results are added per server,
 * and unregistering tells servers to time their resources out. On a server, reads get metadata
 * lazily: a session round trip to the coordinator fetches it once per shuffle and (stage, attempt)
 * key, and nfServerShuffleInfoMap caches the result. This class also owns the local file manager,
 * and cleanupShuffle combines dropping cached metadata, readers, iterators and files.
 */
package io.zennenex.nightfury

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.{Map => JMap}

import _root_.io.zennenex.nightfury.log.Logging
import _root_.io.zennenex.nightfury.service.ByteBufferBlockIteratorCommon.{removeBlockIteratorIdCollection, removeShuffleIterator}
import _root_.io.zennenex.nightfury.service._

class NFShuffleManager(val isCoord: Boolean,
                       val debugMessage: AtomicBoolean) extends Logging {
  private val shuffleMessageMap = new ConcurrentHashMap[Int, ShuffleInfo]
  private val timeWait = System.getProperty("nf.shuffle.session.wait.time", "180000").toInt
  // nf-server shuffle info cache map for read side.
  // (Int, Int) => (ShuffleId, (StageId, StageAttemptId))
  private val nfServerShuffleInfoMap = new ConcurrentHashMap[Int, ConcurrentHashMap[(Int, Int), ShuffleInfo]]
  /**
   * Lazy, so NightFury.getInstance is read only on first use, not while this manager is being
   * built.
   */
  private lazy val nfCoordHostport = NightFury.getInstance.nfCoordHostport
  private lazy val nfServerHostport = NightFury.getInstance.nfServerHostport
  private lazy val sessionManager = NightFury.getInstance.sessionManager

  val localShuffleFileManager = new NFServerShuffleFileManager

  def getCoordinatorHostPort(): NetworkHostPort = nfCoordHostport

  def registerNewShuffleInDriver(shuffleId: Int, numMaps: Int): Unit = {
    assert(isCoord, "Must be called on coordinator")
    val shuffleInfo = new ShuffleInfo(shuffleId, numMaps, false, debugMessage.get())
    // Registering the same shuffle id twice fails this assertion when assertions are enabled.
    assert(!shuffleMessageMap.containsKey(shuffleId))
    shuffleMessageMap.put(shuffleId, shuffleInfo)
  }

  def unregisterShuffleInDriver(shuffleId: Int): Unit = {
    assert(isCoord, "Must be called on coordinator")
    val shuffleInfo = shuffleMessageMap.remove(shuffleId)
    if (shuffleInfo != null) {
      // This process's readers drop their infos now; every live server is told too, so readers
      // that held none of the data drop theirs.
      nfServerShuffleInfoMap.remove(shuffleId)
      // Copied into a new set, so adding the live servers does not grow shuffleInfo.servers.
      val servers = new java.util.HashSet[NetworkHostPort](shuffleInfo.servers)
      servers.addAll(NightFury.getInstance.nfServerManager.serverMap.keySet())
      //register shufflefileclean task
      val iter = servers.iterator()
      while (iter.hasNext) {
        val server = iter.next()
        // One fire-and-forget message per server. No session is opened, so no reply is awaited.
        new NettyClient(server) sendMsg new NFMarkShuffleResourceTimeout(nfCoordHostport, shuffleId)
      }
    }
  }

  def registerShuffleResultFromExecutor(shuffleId: Int, mapId: Int,
                                        isLinacNativeShuffle: Boolean,
                                        networkHostPort: NetworkHostPort,
                                        hasShuffleData: Boolean): Unit = {
    assert(isCoord)
    val shuffleInfo = shuffleMessageMap.get(shuffleId)
    // Results for an unknown or already unregistered shuffle are silently ignored.
    if (shuffleInfo != null) {
      shuffleInfo.flushAccessTime()
      shuffleInfo.isLinacNativeShuffle = isLinacNativeShuffle
      shuffleInfo.servers.add(networkHostPort)
      shuffleInfo.addMapData(networkHostPort, mapId)
      if (!hasShuffleData) {
        // Marks maps whose output was empty, so readers can tell them apart from missing output.
        shuffleInfo.noShuffleDataMapIdSet.set(mapId, true)
      }
    }
  }

  /**
   * On the coordinator the given info is ignored and the existing one is returned. Otherwise put
   * stores it and returns the previous value, or null.
   */
  def putShuffleInfoFromCoord(shuffleId: Int, shuffleInfo: ShuffleInfo): ShuffleInfo =
    if (isCoord) {
      log.info("In single mode for test")
      shuffleMessageMap.get(shuffleId)
    }
    else
      shuffleMessageMap.put(shuffleId, shuffleInfo)

  /**
   * This isCoord parameter shadows the field and defaults to true, so server-side callers must
   * pass false explicitly.
   */
  def getShuffleInfo(shuffleId: Int,
                     stageAndAttemptIdOpt: Option[(Int, Int)],
                     from: NetworkHostPort,
                     isCoord: Boolean = true): ShuffleInfo = {
    if (isCoord) {
      val shuffleInfo = shuffleMessageMap.get(shuffleId)
      if (shuffleInfo != null && shuffleInfo.debugMessage)
        logInfo(s"[NF-GetShuffleInfo] from ${from.toReadableString} " +
          s"shuffle $shuffleId data:\n ${shuffleInfo.mapDetailData}")
      if (shuffleInfo != null) shuffleInfo.flushAccessTime()
      shuffleInfo
    } else {
      val shuffleInfoMap = nfServerShuffleInfoMap.computeIfAbsent(shuffleId,
        new java.util.function.Function[Int, ConcurrentHashMap[(Int, Int), ShuffleInfo]] {
          override def apply(t: Int): ConcurrentHashMap[(Int, Int), ShuffleInfo] =
            new ConcurrentHashMap[(Int, Int), ShuffleInfo]
        })
      // Calls without a stage share the key (-1, -1).
      val stageAndAttemptId = stageAndAttemptIdOpt.getOrElse((-1, -1))
      // Locking the per-shuffle map means one thread per shuffle asks the coordinator while the
      // others wait and reuse the result. If the fetch throws, nothing is cached and the next call
      // retries.
      val shuffleInfo = shuffleInfoMap.synchronized {
        var info = shuffleInfoMap.get(stageAndAttemptId)
        if (info == null) {
          logInfo(s"[NF-Shuffle] Try get shuffle $shuffleId metadata from coord, stage $stageAndAttemptId")
          val st = System.currentTimeMillis()
          info = getShuffleInfoFromCoord(shuffleId)
          val nd = System.currentTimeMillis()
          logInfo(s"[NF-Shuffle] Get shuffle $shuffleId metadata from coord, stage $stageAndAttemptId," +
            s" cost ${nd - st} ms")
          shuffleInfoMap.put(stageAndAttemptId, info)
        }
        info
      }
      if (shuffleInfo != null) shuffleInfo.flushAccessTime()
      shuffleInfo
    }
  }

  /**
   * The release callback does nothing, so expired infos are only taken out of the map.
   */
  def cleanupTimeoutShuffleInfo(timeout: Long): Unit = {
    shuffleMessageMap.synchronized {
      val iter = shuffleMessageMap.entrySet().iterator()
      NightFury.cleanupTimeoutElementInContainer[JMap.Entry[Int, ShuffleInfo]](
        iter,
        _.getValue.getLastAccessTime,
        elem => s"ShuffleInfo:shuffleid-${elem.getValue.shuffleId}",
        _ => Unit,
        timeout
      )
    }
  }

  /**
   * Marking the info timed out lets the next timeout sweep remove it.
   */
  def markShuffleInfoTimeOutForFastCleanupInNFServer(shuffleId: Int): Unit = {
    val shuffleInfo = shuffleMessageMap.get(shuffleId)
    if (shuffleInfo != null) shuffleInfo.markLastAccessTimeout()
    // Readers take their infos from the per-stage cache: drop it, so a later read asks the coordinator.
    nfServerShuffleInfoMap.remove(shuffleId)
  }

  /**
   * Readers are closed before iterators and id collections are removed, and files are deleted
   * last. The result is that of the file deletion alone.
   */
  def cleanupShuffle(shuffleId: Int): Boolean = {
    if (nfServerShuffleInfoMap.containsKey(shuffleId))
      nfServerShuffleInfoMap.remove(shuffleId)
    localShuffleFileManager.cleanupReaderIteratorFast(shuffleId)
    removeShuffleIterator(shuffleId)
    removeBlockIteratorIdCollection(shuffleId)
    localShuffleFileManager.cleanupShuffleFileFast(shuffleId)
  }

  private[this] def getShuffleInfoFromCoord(shuffleId: Int): ShuffleInfo = {
    val session = sessionManager.newSession()
    new NettyClient(nfCoordHostport, verify = false).
      sendMsg(
        new NFGetShuffleInfo(nfServerHostport, session.sessionId, shuffleId)
      )
    // Waits up to timeWait for the reply. An error on the session is rethrown, and a null result
    // means the coordinator holds no info for this shuffle.
    session.wait(timeWait)
    if (session.hasError) {
      throw session.getCause
    } else {
      val result = session.getResult().asInstanceOf[ShuffleInfo]
      if (result == null)
        throw new RuntimeException(s"Can't find shuffle id $shuffleId in coordinator")
      result
    }
  }
}
