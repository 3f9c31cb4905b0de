/*
 * Tracks the state of one shuffle: the servers involved, extra data per server, which map ids
 * produced no data, and a last-access timestamp that other code can refresh or mark as timed out.
 * When debugMessage is set, it also records which hosts each map id wrote to.
 */
package io.zennenex.nightfury

import java.util

import _root_.io.zennenex.nightfury.service.NetworkHostPort

import scala.collection.JavaConversions._

case class ShuffleInfo(shuffleId: Int, mapNum: Int, var isLinacNativeShuffle: Boolean, debugMessage: Boolean) {
  val startTime = NightFury.currentTimeMillis()
  val servers = new util.HashSet[NetworkHostPort]
  val extraInfos = new util.HashMap[NetworkHostPort, Serializable]()

  /**
   * Starts at the creation time; markLastAccessTimeout overwrites it with -1, which a caller can
   * tell apart from any real timestamp.
   */
  private var lastAccessTime = startTime

  val noShuffleDataMapIdSet = new util.BitSet(mapNum)

  // Per-map server sets, only filled when debugMessage is enabled
  lazy val mapData = Array.fill(mapNum)(new util.HashSet[NetworkHostPort]())

  def flushAccessTime(): Unit = {
    lastAccessTime = NightFury.currentTimeMillis()
  }

  def getLastAccessTime(): Long = lastAccessTime

  def markLastAccessTimeout(): Unit = {
    lastAccessTime = -1L
  }

  /**
   * mapId must lie in 0 until mapNum or the array lookup throws; with debugMessage off this is a
   * no-op, so the lazy mapData array is never built.
   */
  def addMapData(hostPort: NetworkHostPort, mapId: Int): Unit = {
    if (debugMessage) {
      mapData(mapId).add(hostPort)
    }
  }

  def mapDetailData(): String = {
    if (!debugMessage) {
      return "N/A"
    }
    // For two maps it yields e.g. "0: (h1,h2) || 1: ()", with empty parentheses for a map with no
    // recorded hosts.
    mapData.zipWithIndex.map(s => s"${s._2}: (${s._1.map(_.toReadableString).mkString(",")})").mkString(" || ")
  }
}
