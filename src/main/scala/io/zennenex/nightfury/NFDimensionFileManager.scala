/*
 * Tracks where the dimension files of distributed tables live and keeps in-memory byte buffers for
 * them. On the coordinator, executor registrations build up per table id in fileInfoMap, with
 * duplicate partitions dropped. Executors fetch that list from the coordinator over Netty and
 * cache it locally. Memory blocks are indexed by path and grouped per table, so removing a table
 * drops all of its buffers. The companion object sends the register and lookup messages, waits on
 * a session for the reply and rethrows any cause the session recorded.
 */
package io.zennenex.nightfury

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import _root_.io.zennenex.nightfury.service.{NFGetDimensionLocalFileInfo, NFRegisterDimensionLocalFileInfo, NettyClient, NetworkHostPort}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * from holds the registering node's host and port as text, built with NetworkHostPort.toString.
 */
case class DimensionFileInfo(filePath: String, distributeTableId: Int, from: String, length: Int)

/**
 * Holds dimension file locations and in-memory blocks for each distributed table. Every method
 * locks on this instance.
 */
class NFDimensionFileManager(val isCoord: Boolean, val debugMessage: AtomicBoolean) {
  /**
   * Paths are unique across all tables, because registerMemoryBlock rejects a path that is already
   * present.
   */
  private val pathToMemoryBlock = new mutable.HashMap[String, ByteBuffer]()
  /**
   * Lists the paths registered under each table id, so removeMemoryBlock knows which buffers to
   * drop.
   */
  private val memoryBlocks = new mutable.HashMap[Int, mutable.HashSet[String]]()
  private val fileInfoMap = new mutable.HashMap[Int, ArrayBuffer[DimensionFileInfo]]()
  /**
   * Records the partition ids already seen for each table, which stops fileInfoMap from getting
   * duplicate entries.
   */
  private val distributeIdToPartitionIds = new mutable.HashMap[Int, mutable.HashSet[Int]]()
  /**
   * Executor-side copy of the coordinator's reply, holding at most one entry per table until it is
   * removed.
   */
  private val cachedFileInfo = new mutable.HashMap[Int, Array[DimensionFileInfo]]()

  // Each partition of a distributed table is registered only once.
  def registerDimensionFileInfoFromExecutor(filePath: String, distributeTableId: Int,
      from: NetworkHostPort, length: Int, partitionId: Int): Unit = this.synchronized {
    val existIds = distributeIdToPartitionIds.getOrElseUpdate(distributeTableId, mutable.HashSet.empty[Int])
    // Registering partitions 0, 1 and then 0 again for table 5 appends two entries, and the third
    // call is ignored even if its path differs.
    if (!existIds.contains(partitionId)) {
      existIds.add(partitionId)
      val fileInfo = fileInfoMap.getOrElseUpdate(distributeTableId, ArrayBuffer.empty[DimensionFileInfo])
      fileInfo.append(DimensionFileInfo(filePath, distributeTableId, from.toString, length))
    }
  }

  def getDimensionFileInfoFromCoord(distributeTableId: Int): Array[DimensionFileInfo] = this.synchronized {
    // Returns a new array copy, and an unknown table gives an empty array rather than an error.
    fileInfoMap.get(distributeTableId).map(_.toArray).getOrElse(Array.empty)
  }

  def cacheDimensionFileInfoOnExecutor(distributeId: Int, info: Array[DimensionFileInfo]): Unit = this.synchronized {
    // A second cache for the same id throws, so a caller must call removeCachedDimensionFileInfo
    // before caching again.
    if (cachedFileInfo.contains(distributeId)) {
      throw new RuntimeException("DimensionFileInfo only can be cached once on executor")
    }
    cachedFileInfo.put(distributeId, info)
  }

  def removeCachedDimensionFileInfo(distributeId: Int): Unit = this.synchronized {
    cachedFileInfo.remove(distributeId)
  }

  def getCachedDimensionFileInfoOnExecutor(distributeId: Int): Option[Array[DimensionFileInfo]] = this.synchronized {
    cachedFileInfo.get(distributeId)
  }

  def removeDimensionFileInfo(distributeTableId: Int): Unit = this.synchronized {
    // Clearing both maps lets the same partitions be registered again under this id.
    distributeIdToPartitionIds.remove(distributeTableId)
    fileInfoMap.remove(distributeTableId)
  }

  def registerMemoryBlock(distributeTableId: Int, path: String, block: ByteBuffer): Unit = this.synchronized {
    // Throws on a duplicate path even when the table id is different.
    if (pathToMemoryBlock.contains(path)) {
      throw new RuntimeException(path + "has been registered in memory")
    }
    memoryBlocks.getOrElseUpdate(distributeTableId, mutable.HashSet.empty[String]).add(path)
    pathToMemoryBlock(path) = block
  }

  def isInMemory(path: String): Boolean = this.synchronized {
    pathToMemoryBlock.contains(path)
  }

  def loadMemoryBlock(path: String): ByteBuffer = this.synchronized {
    pathToMemoryBlock.get(path) match {
      case Some(x) => x
      // Throws instead of returning null, so callers can check isInMemory first.
      case None => throw new RuntimeException(path + "does not exists in memory")
    }
  }

  def removeMemoryBlock(distributeTableId: Int): Unit = this.synchronized {
    // Drops only the paths registered under this table, and a table that is not present does
    // nothing.
    memoryBlocks.remove(distributeTableId).foreach(_.foreach(p => pathToMemoryBlock.remove(p)))
  }
}

object NFDimensionFileManager {
  /**
   * Read once when the object is first initialised, from a system property whose default is
   * 180000.
   */
  private val timeWait = System.getProperty("nf.shuffle.session.wait.time", "180000").toInt

  def registerDimensionLocalFileInfoToNFCoord(filePath: String, distributeTableId: Int, length: Int, partitionId: Int) = {
    val nf = NightFury.getInstance
    val session = nf.sessionManager.newSession()
    new NettyClient(nf.nfCoordHostport, false).sendMsg(new NFRegisterDimensionLocalFileInfo(
      nf.nfServerHostport, session.sessionId, distributeTableId, filePath, length, partitionId))
    // Blocks until the coordinator answers or the wait ends, and any cause recorded on the session
    // is then rethrown.
    session.wait(timeWait)
    if (session.getCause != null) throw session.getCause
  }

  // Asks the coordinator only once per distributed table; later calls use the executor-side cache.
  def getDimensionLocalFilesInfoFromNFCoord(distributeId: Int): Array[DimensionFileInfo] = this.synchronized {
    val nf = NightFury.getInstance
    val infos = nf.dimensionFileManager.getCachedDimensionFileInfoOnExecutor(distributeId)
    if (infos.isEmpty) {
      val session = nf.sessionManager.newSession()
      new NettyClient(nf.nfCoordHostport, false).sendMsg(new NFGetDimensionLocalFileInfo(
        nf.nfServerHostport, session.sessionId, distributeId))
      session.wait(timeWait)
      if (session.getCause != null) throw session.getCause
      val ackInfo = session.getResult.asInstanceOf[Array[DimensionFileInfo]]
      nf.dimensionFileManager.cacheDimensionFileInfoOnExecutor(distributeId, ackInfo)
      ackInfo
    }
    else infos.get
  }
}
