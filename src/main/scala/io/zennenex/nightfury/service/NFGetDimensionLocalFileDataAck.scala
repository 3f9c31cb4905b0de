/*
 * Returns a file's bytes as one array, bound to the requesting session id.
 */
package io.zennenex.nightfury.service

class NFGetDimensionLocalFileDataAck(from: NetworkHostPort, sessionId: Long, val data: Array[Byte])
  extends NFMessage(from, Message.NFGetDimensionLocalFileDataAck, sessionId) {

}
