/*
 * Registers a shuffleId and mapId within a session, with two boolean flags and an attempId that
 * defaults to 0 when it is omitted.
 */
package io.zennenex.nightfury.service

class NFRegisterShuffleInfo(from: NetworkHostPort, sessionId : Long, val shuffleId : Int, val mapId : Int, val isLinacNativeShuffle : Boolean, val hasShuffleData : Boolean, val attempId : Int = 0)
  extends NFMessage(from, Message.NFRegisterShuffle, sessionId) {
}
