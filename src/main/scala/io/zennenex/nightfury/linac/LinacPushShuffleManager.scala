/*
 * Assigns network destinations to shuffle stages and tracks result sinks and a coordinator
 * address. Scan stages get randomly picked servers. Later stages reuse the parent stage's list,
 * topped up with random picks, then shuffled and cut to the bucket count. shuffleMap is a
 * concurrent map, while resultMap and coordinate_port are changed under this object's lock.
 */
package io.zennenex.nightfury.linac

import java.util
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service.{NFRegisterResultSinkInfo, NFServerManager, NetworkHostPort}

import scala.collection.mutable

case class LinacPushShuffleManager() {
  /**
   * The lazy val defers the server manager lookup to first use instead of construction.
   */
  lazy private val serverManager: NFServerManager = NightFury.getInstance.nfServerManager

  private val random = new util.Random
  // stage -> partition for executors
  private val shuffleMap = new ConcurrentHashMap[Int, util.ArrayList[NetworkHostPort]]
  /**
   * Maps query id to partition id to sink address; registering a partition again replaces its
   * address.
   */
  private val resultMap: mutable.HashMap[Int, mutable.HashMap[Int, NetworkHostPort]] =
    new mutable.HashMap[Int, mutable.HashMap[Int, NetworkHostPort]]
  var coordinate_port: NetworkHostPort = null

  def registerCoordinate(hostPort: NetworkHostPort): Unit = synchronized {
    coordinate_port = hostPort
  }

  def registerResultMap(message: NFRegisterResultSinkInfo): Unit = synchronized {
    val existIds = resultMap.getOrElseUpdate(message.queryId,
      new mutable.HashMap[Int, NetworkHostPort])
    existIds.put(message.partitionId, message.from)
  }

  def cleanResultMap(shuffleId: Int): Unit = synchronized {
    resultMap.remove(shuffleId)
  }

  def randomSelect(size: Int, isLocal: Boolean = false): util.ArrayList[NetworkHostPort] = {
    if (isLocal) {
      // Every entry is the coordinator address, which is null if none was registered.
      val list = new util.ArrayList[NetworkHostPort]
      for (i <- 0 until size) {
        list.add(coordinate_port)
      }
      list
    } else {
      val list = new util.ArrayList[NetworkHostPort]
      for (i <- 0 until size) {
        // Any server of the map, whatever the number asked for.
        val seed = random.nextInt(serverManager.serverMap.size())
        val entry = serverManager.serverMap.entrySet().stream().skip(seed).findFirst().orElse(null)
        assert(entry != null)
        // Combines the key's host with the value's linac port.
        list.add(new NetworkHostPort(entry.getKey.host, entry.getValue.linacPort, null))
      }
      Collections.shuffle(list, random)
      list
    }
  }

  def registerScanShuffleMap(stageId: Int, bucketSize: Int): Unit = {
    val list = randomSelect(bucketSize)
    // putIfAbsent keeps the first placement made for a stage.
    shuffleMap.putIfAbsent(stageId, list)
  }

  def registerShuffleMap(stageId: Int, parentStageId: Int, bucketSize: Int): Unit = {
    val parentLocation = shuffleMap.get(parentStageId)
    // The parent stage must be registered first.
    assert(parentLocation != null)
    val list = new util.ArrayList[NetworkHostPort]
    for (i <- 0 until parentLocation.size())
      list.add(parentLocation.get(i))
    // A parent with 3 locations and bucketSize 5 gains 2 random picks; with 6 locations and
    // bucketSize 4, only the first 4 after shuffling are kept.
    if (list.size() < bucketSize) {
      val genRandom = randomSelect(bucketSize - list.size())
      list.addAll(genRandom)
    }
    Collections.shuffle(list, random)
    // subList is only a view, so it is copied into its own list.
    val res = new util.ArrayList[NetworkHostPort](list.subList(0, bucketSize))
    shuffleMap.putIfAbsent(stageId, res)
  }

  def remove(stageId: Int): Unit = {
    shuffleMap.remove(stageId)
  }
}
