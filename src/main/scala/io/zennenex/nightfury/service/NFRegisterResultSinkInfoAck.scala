/*
 * Acknowledgement carrying only the sender and session id, tagged NFRegisterResultAck.
 */
package io.zennenex.nightfury.service

class NFRegisterResultSinkInfoAck(from : NetworkHostPort, sessionId : Long)
  extends NFMessage(from, Message.NFRegisterResultAck, sessionId) {
}
