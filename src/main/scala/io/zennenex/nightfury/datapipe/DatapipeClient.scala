/*
 * Gives each DatapipeClient an id from a process-wide pool and runs its lifecycle with the
 * coordinator. ProcessSharedId hands out ids in blocks of RANGE, fetching a new block base from
 * the coordinator when the current block is used up. initialize must run first: it opens the
 * connection, takes an id, then builds the reader with that id. When the iterator finishes, close
 * tells the coordinator to destroy the group and shuts the connection.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service.{NFSession, NettyClient, NetworkHostPort}

object ProcessSharedId {
  final val RANGE = 1000
  @volatile private var nextId: Long = 0
  @volatile private var rangeMaxId: Long = -1

  private val timeWait = System.getProperty("nf.shuffle.session.wait.time", "180000").toInt

  /**
   * Example: the first call sees 0 < -1 fail, fetches group 7, sets nextId to 7000 and rangeMaxId
   * to 8000, and returns 7000. Later calls return 7001 to 7999, and the call that reaches 8000
   * fetches a new block.
   */
  def allocateId(client: NettyClient, addr: NetworkHostPort): Long = synchronized {
    var ret: Long = nextId
    nextId += 1
    if (ret < rangeMaxId) {
      ret
    } else {
      val newId = remoteAllocateId(client, addr)
      nextId = newId
      rangeMaxId = newId + RANGE

      ret = nextId
      nextId += 1
      ret
    }
  }

  private def remoteAllocateId(nettyClient: NettyClient, selfAddr: NetworkHostPort): Long = {
    val session: NFSession = NightFury.getInstance.sessionManager.newSession
    nettyClient.sendMsg(new NFCreateDatapipeGroup(selfAddr, session.sessionId))
    // Blocks on the session for the coordinator's ack, bounded by timeWait, and rethrows any error
    // the session recorded.
    session.wait(timeWait)
    if (session.hasError)
      throw session.getCause
    val id = session.getResult.asInstanceOf[NFCreateDatapipeGroupAck].datapipeGroupId
    // Scaling by RANGE keeps each group's block apart from the others.
    id * RANGE
  }
}

class DatapipeClient[REQUEST](nfCoordHostport: NetworkHostPort, readerFactoryName: String, queryContext: DatapipeQueryContext[REQUEST]) {

  private var id: Long = 0
  private var clientServer: DatapipeClientService = null
  private var selfAddr: NetworkHostPort = null
  private var nettyClient: NettyClient = null
  private var finishedIteratorNum: Int = 0
  private var reader: DatapipeReaderIterator[REQUEST] = null
  private val lock: Array[Byte] = new Array[Byte](0)

  def getId(): Long = id

  private[datapipe] def initialize(): Unit = {
    clientServer = DatapipeClientService.getClientService
    selfAddr = clientServer.getHostport
    nettyClient = new NettyClient(nfCoordHostport, false)
    id = ProcessSharedId.allocateId(nettyClient, selfAddr)

    initRemoteReaderIfNeeded()
  }

  private[datapipe] def close(): Unit = {
    nettyClient.sendMsg(new NFDestroyDatapipeGroup(selfAddr, id))
    nettyClient.close()
  }

  private def initRemoteReaderIfNeeded(): DatapipeReaderIterator[REQUEST] = {
    if (reader == null) {
      lock synchronized {
        if (reader == null) {
          reader = new DatapipeReaderIterator[REQUEST](readerFactoryName, queryContext.rsId, id, queryContext.getDatapipePartition, this)
        }
      }
    }
    reader
  }

  def getReader: DatapipeReaderIterator[REQUEST] = reader

  private[datapipe] def iteratorFinish(iter: DatapipeReaderIterator[_]): Unit = {
    finishedIteratorNum += 1
    // The client's one iterator has ended, so the group is done.
    close()
  }
}
