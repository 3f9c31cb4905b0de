/*
 * Answers a block-data request for an iterator, shuffleId and reduceId. It carries the
 * NFByteBuffer array fetchResults together with fetchSize and the int array emptyMapId, and uses
 * no session.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.file.NFByteBuffer

class NFGetReduceBlockDataAck(from: NetworkHostPort, val iterId : ByteBufferBlockIteratorId,
                              val shuffleId : Int,
                              val reduceId : Int, val fetchSize: Int,
                              val fetchResults : Array[NFByteBuffer], val emptyMapId : Array[Int])
  extends NFMessage(from, Message.NFGetReduceBlockDataAck, -1L) {

}
