/*
 * Asks, within a session, for information about one shuffle, identified by its id.
 */
package io.zennenex.nightfury.service

class NFGetShuffleInfo(from: NetworkHostPort, sessionId : Long, val shuffleId : Int)
  extends NFMessage(from, Message.NFGetShuffleInfo, sessionId) {
}
