/*
 * Keeps a live-server table fed by server heartbeats, keyed by host and port. Each heartbeat
 * inserts a new entry or refreshes the last-seen time of an existing one. A timer task that
 * reschedules itself removes entries not seen within three heartbeat intervals. One shared
 * instance is created on first request under double-checked locking.
 */
package io.zennenex.nightfury.service

import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

import io.zennenex.nightfury.NightFury

class NFServerStatus(val hostPort: NetworkHostPort, val linacPort: Int) {

  var lastSeenTimestamp: Long = NightFury.currentTimeMillis

  def updateLastSeenTimestamp() = {
    lastSeenTimestamp = NightFury.currentTimeMillis
  }

  /**
   * With a 1000 ms interval the timeout is 3000, so a server last seen at 10000 stays available
   * until the clock reaches 13000.
   */
  def isAvailable(timeout: Long): Boolean = {
    NightFury.currentTimeMillis - lastSeenTimestamp < timeout
  }
}

class NFServerManager {

  /**
   * First scheduled with zero delay when the manager is constructed, then rescheduled every
   * heartbeat interval. Stale entries are removed through the map's entry iterator while it is
   * being walked.
   */
  class NFServerMaintainTask extends TimerTask {
    override def run(): Unit = {
      val iter = serverMap.entrySet().iterator()
      while (iter.hasNext) {
        val es = iter.next()
        if (!es.getValue.isAvailable(timeout)) {
          // Remove unavailable server
          iter.remove()
        }
      }
      NightFury.getInstance().clock.schedule(new NFServerMaintainTask, NightFury.getInstance().nfServerHeartbeatInterval)
    }
  }

  val serverMap = new ConcurrentHashMap[NetworkHostPort, NFServerStatus]()

  lazy val timeout = NightFury.getInstance().nfServerHeartbeatInterval * 3

  NightFury.getInstance().clock.schedule(new NFServerMaintainTask, 0)

  /**
   * For a server already in the map, only the timestamp is refreshed. A linacPort sent in a later
   * heartbeat is not stored.
   */
  def handleServerHeartbeat(hostPort: NetworkHostPort, linacPort: Int) = {
    val server = serverMap.get(hostPort)
    if (server == null) {
      val newServer = new NFServerStatus(hostPort, linacPort)
      serverMap.put(newServer.hostPort, newServer)
    } else {
      server.updateLastSeenTimestamp()
    }
  }

}

object NFServerManager {

  private var instance: NFServerManager = _

  private val lock = new Array[Byte](0)

  def getInstance(): NFServerManager = {
    if (instance == null) {
      lock.synchronized {
        if (instance == null) {
          instance = new NFServerManager
        }
      }
    }

    instance
  }

}
