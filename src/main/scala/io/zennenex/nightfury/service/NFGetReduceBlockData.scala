/*
 * Requests block data for one shuffleId and reduceId pair through the given iterator id; it
 * carries no session.
 */
package io.zennenex.nightfury.service

class NFGetReduceBlockData(from: NetworkHostPort, val iterId : ByteBufferBlockIteratorId
                           , val shuffleId : Int, val reduceId : Int)
  extends NFMessage(from, Message.NFGetReduceBlockData, -1L) {
}
