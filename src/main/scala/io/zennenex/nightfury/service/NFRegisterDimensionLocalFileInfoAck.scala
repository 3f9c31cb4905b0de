/*
 * Acknowledgement carrying only the sender and session id, tagged NFRegisterDimensionLocalAck.
 */
package io.zennenex.nightfury.service

class NFRegisterDimensionLocalFileInfoAck(from: NetworkHostPort, sessionId: Long)
  extends NFMessage(from, Message.NFRegisterDimensionLocalAck, sessionId) {
}
