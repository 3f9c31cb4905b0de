/*
 * Tracks one shuffle server for a reader iterator: whether more data is expected, an in-flight
 * flag, response-delay statistics and a lazily opened Netty client. sendMsg opens the client when
 * none exists and stamps the send time, which a later flushRequestSendTime measures against.
 * freeServerResource asks the server to free this iterator's reader, then drops the client, so a
 * later sendMsg reopens one.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.NightFury

case class ShuffleServerStatus(hostPort: NetworkHostPort, iter: ShuffleIteratorWithId) {
  @volatile private var hasShuffleData: Boolean = true
  @volatile private var inFlight: Boolean = false
  @volatile var requestSendTime = -1L
  @volatile var lastSeeMapId = -1
  /**
   * Starts at Long.MaxValue so the first measured delay always replaces it.
   */
  @volatile var minResponseDelay = Long.MaxValue
  @volatile var maxResponseDelay = -1L
  @volatile var totalResponseDelay = 0L
  @volatile var requestTimes = 0

  var nettyClient: NettyClient = null

  private def initNettyClient() = {
    nettyClient = new NettyClient(hostPort)
  }

  def close(): Unit = synchronized {
    this.hasShuffleData = false
  }

  def freeServerResource() = synchronized {
    if (nettyClient != null) {
      nettyClient.sendMsg(
        new NFFreeShuffleReaderByIteratorId(ByteBufferBlockIteratorCommon.ServerHostport, iter.getBlockIteratorId())
      )
      nettyClient.close()
      nettyClient = null
    }
  }

  override def toString(): String =
    "{Server: %s, hasShuffleData:%s, inFlight:%s, lastSeenDuration:%sms, lastSeenMapId:%s, nettyClientId:%s}".format(
      hostPort.toReadableString,
      hasShuffleData,
      inFlight,
      if (inFlight) (NightFury.currentTimeMillis() - requestSendTime) else 0,
      lastSeeMapId,
      if (nettyClient == null) -1 else nettyClient.getClientId
    )

  def hasMoreShuffleData(): Boolean = this.hasShuffleData

  def sendMsg(msg: NFMessage): Unit = synchronized {
    if (nettyClient == null) {
      initNettyClient()
    }

    // Measured by flushRequestSendTime, which never resets it: sent at 1000 and flushed at 1250
    // adds 250.
    requestSendTime = NightFury.currentTimeMillis()
    nettyClient.sendMsg(msg)
  }

  /**
   * Only marking in-flight records a delay sample; clearing the flag records nothing.
   */
  def setInFlight(v: Boolean): Unit = {
    if (v) {
      inFlight = true
      flushRequestSendTime
    } else {
      inFlight = false
    }
  }

  def getInFlight(): Boolean = inFlight

  def flushRequestSendTime() = {
    // A negative value means nothing was sent yet, so it only starts the clock without counting a
    // sample.
    if (requestSendTime < 0) {
      requestSendTime = NightFury.currentTimeMillis()
    } else {
      val responseTime = NightFury.currentTimeMillis() - requestSendTime
      if (responseTime > maxResponseDelay) {
        maxResponseDelay = responseTime
      }
      if (responseTime < minResponseDelay) {
        minResponseDelay = responseTime
      }
      totalResponseDelay += responseTime
      requestTimes += 1
    }
  }
}
