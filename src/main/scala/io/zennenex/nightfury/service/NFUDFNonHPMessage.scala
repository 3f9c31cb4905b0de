/*
 * Serializable message whose Int session id is widened to Long when it is passed to NFMessage.
 */
package io.zennenex.nightfury.service

class NFUDFNonHPMessage(from : NetworkHostPort, sessionId : Int)
  extends NFMessage(from, Message.NFUDFNonHPMessage, sessionId)
    with Serializable {
}
