/*
 * Heartbeat carrying the sender and an integer linacPort, with no session.
 */
package io.zennenex.nightfury.service

class NFServerHeartbeat(from: NetworkHostPort, val linacPort : Int)
  extends NFMessage(from, Message.NFServerHeartbeat, -1L) {
}
