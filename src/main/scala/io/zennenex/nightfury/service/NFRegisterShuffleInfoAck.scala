/*
 * Acknowledgement carrying only the sender and session id, tagged NFRegisterShuffleAck.
 */
package io.zennenex.nightfury.service

class NFRegisterShuffleInfoAck(from: NetworkHostPort, sessionId : Long)
  extends NFMessage(from, Message.NFRegisterShuffleAck, sessionId) {
}
