/*
 * Wraps the buffer iterator for one host and refreshes an access timestamp each time the iterator
 * is handed out. It opens a NettyClient to that host on the first sendMsg and reuses it for later
 * messages until close releases it.
 */
package io.zennenex.nightfury

import _root_.io.zennenex.nightfury.file.NFByteBuffer
import _root_.io.zennenex.nightfury.service.{ByteBufferBlockIteratorId, NFMessage, NettyClient, NetworkHostPort}

case class ShuffleReader(hostPort: NetworkHostPort, iterId: ByteBufferBlockIteratorId, private val iterator: Iterator[NFByteBuffer], skipMapId: () => Array[Int]) {
  var lastAccessTime = NightFury.currentTimeMillis()
  var clientId: Long = _
  var isClosed = false
  var isFirstTime = true
  var client: NettyClient = _

  def flushAccessTime(): Unit = {
    lastAccessTime = NightFury.currentTimeMillis()
  }

  def getIterator(): Iterator[NFByteBuffer] = {
    flushAccessTime()
    iterator
  }

  /**
   * The client and clientId are set together on first use; after close sets client to null,
   * another sendMsg would open a new connection with a new id.
   */
  def sendMsg(msg: NFMessage): Unit = {
    if (client == null) {
      assert(hostPort != null)
      client = new NettyClient(hostPort)
      clientId = client.getClientId
    }
    client.sendMsg(msg)
  }

  /**
   * The isClosed flag makes repeat calls no-ops, so the client is closed at most once.
   */
  def close(): Unit = {
    if (!isClosed) {
      isClosed = true
      if (client != null) {
        client.close()
        client = null
      }
    }
  }
}
