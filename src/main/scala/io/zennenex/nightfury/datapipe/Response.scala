package io.zennenex.nightfury.datapipe

import io.netty.buffer.ByteBuf
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service.{NFMessage, NetworkHostPort, TimingMetric}

/**
  * This represents the response from a single worker in worker server
  *
  * @param from the worker that issues the response
  * @param response the actual serialized bytes in the response
  * @param size the request can encapsulate multiple requests in the response so this is to return the actual size of the
  *             request objects encapsulated in it
  * @param t The exception that the worker throws so the scheduler knows there is an error
  * @param hasFinished indicates whether the worker has exhaust the results
  * @param dataToDeser If data to deserialization is present when receive the message,
  *                       this field is not null,
  *                       it will be deserialized to response array.
  * @param dataActualLen The actual length of bytes to be deserialized.
  */
case class Response(from: NetworkHostPort, var response: Array[Byte], var size: Int, t: Throwable,
                    hasFinished: Boolean, dataToDeser: ByteBuf, dataActualLen: Int) {

  def hasError = t != null

  // time at which this response object was created
  val receivedTime = NightFury.currentTimeMillis

  /**
    * Deseralize the data when receive the message.
    */
  def deSerByteBuf(): Unit = {
    // When dataToDeser is null, nothing happens and response keeps the bytes passed to the
    // constructor.
    if (dataToDeser != null) {
      val b = new Array[Byte](dataActualLen)
      val nfbis = NFMessage.compressCodecLocalCache.get().nfByteBufInputStream
      nfbis.resetByteBuf(dataToDeser)
      val cii = NFMessage.compressCodecLocalCache.get().compressInputStream
      var lastReadLen = cii.read(b, 0, dataActualLen)
      var acLen = lastReadLen
      // One read may return fewer bytes than asked for, so keep reading until dataActualLen bytes
      // are filled or read returns no more.
      while ((acLen < dataActualLen) && (lastReadLen > 0)) {
        lastReadLen = cii.read(b, acLen, dataActualLen - acLen)
        if (lastReadLen > 0) {
          acLen += lastReadLen
        }
      }
      response = b
      // dataToDeser is cleared and given to freeDataBuf once read, so it should not be read again
      // after this call.
      dataToDeser.clear()
      NFMessage.compressCodecLocalCache.get().freeDataBuf(dataToDeser)
    }
  }

  override def toString(): String =
    "Response from %s, size %s, exception %s, finish %s".format(from, size, t, hasFinished)

  var tm: TimingMetric = null

  /**
   * Returns this so the call can be chained onto the constructor.
   */
  def setTimingMetric(tm: TimingMetric): this.type = {
    this.tm = tm
    this
  }
}
