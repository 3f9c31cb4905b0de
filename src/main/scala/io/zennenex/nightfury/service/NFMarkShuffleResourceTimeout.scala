/*
 * Carries the shuffle id to be marked as timed out; it carries no session.
 */
package io.zennenex.nightfury.service

class NFMarkShuffleResourceTimeout(from: NetworkHostPort, val shuffleId : Int)
  extends NFMessage(from, Message.NFMarkShuffleResourceTimeout, -1L) {

}
