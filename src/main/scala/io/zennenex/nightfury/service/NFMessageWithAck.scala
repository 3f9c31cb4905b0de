/*
 * Base for messages that carry an isAck flag alongside a message tag chosen by the subclass.
 */
package io.zennenex.nightfury.service

abstract class NFMessageWithAck(from: NetworkHostPort, msg: Message.Value, sessionId: Long, val isAck: Boolean)
  extends NFMessage(from, msg, sessionId) {
}
