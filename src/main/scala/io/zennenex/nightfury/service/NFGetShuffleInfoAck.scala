/*
 * Shuffle-info reply message that carries the shuffle id, map count, a native-shuffle flag, server
 * addresses and a bit set, and tags itself with its message kind.
 */
package io.zennenex.nightfury.service

import java.util.BitSet

/**
 * The from and sessionId parameters are not kept as fields; they are only passed to NFMessage.
 */
class NFGetShuffleInfoAck(from: NetworkHostPort, sessionId : Long, val shuffleId : Int,
                          val mapNums : Int, val isLinacNativeShuffle : Boolean,
                          val serverInfo : Array[NetworkHostPort], val shuffleDataSet : BitSet)
  extends NFMessage(from, Message.NFGetShuffleInfoAck, sessionId) {

  /**
   * Omits isLinacNativeShuffle and shuffleDataSet. An empty serverInfo prints as [].
   */
  override def toString: String = {
    "shuffleId-%s, mapNums: %s, serverInfo: [%s]".format(shuffleId, mapNums, serverInfo.mkString(","))
  }
}
