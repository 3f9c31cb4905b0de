/*
 * Defines readers, each bound to one target host, resource, group id and reader id, plus a factory
 * that creates them. A reader keeps its last contact time, set at construction and refreshed by
 * callers, and an optional timing metric.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury._
import _root_.io.zennenex.nightfury.service.{NetworkHostPort, NettyClient, TimingMetric}

abstract class DatapipeReaderFactory() {
  def getDatapipeReader(target: NetworkHostPort, rsId: DatapipeResourceID, dpId: Long, readerId: Int): DatapipeReader
}

abstract class DatapipeReader(val target: NetworkHostPort, val rsid: DatapipeResourceID, val datapipeGroupId: Long, val readerId: Int) {

  private var nettyClient: NettyClient = null
  private var lastContactTime = NightFury.currentTimeMillis 
  private var timing: TimingMetric = null
  
  def refreshContactTime() { 
    lastContactTime = NightFury.currentTimeMillis 
  }
  def getLastContactTime = lastContactTime

  // Returns the serialized response, a status flag and an error, if any
  def read(requestBytes: Array[Byte]): Tuple3[DatapipeSerde[_], Boolean, Throwable] 

  def close() {
    if (nettyClient != null) {
      nettyClient.close 
      nettyClient = null
    }
  }

  def sendMsg(e: NFDatapipeGroupSendResponse) {
    // The client is created on the first send and reused afterwards. Because close clears it, a
    // send after close opens a new connection.
    if (nettyClient == null) {
      nettyClient = new NettyClient(this.target)
    }
    nettyClient.sendMsg(e)
  }

  /**
   * Returning this.type lets a subclass instance chain the call and keep its own type.
   */
  def setTimingMetric(tm: TimingMetric): this.type = { timing = tm ; this }
  def getTimingMetric() = timing
}
