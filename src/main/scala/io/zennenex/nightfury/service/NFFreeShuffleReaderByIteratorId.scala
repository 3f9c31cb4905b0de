/*
 * Names a block iterator id whose shuffle reader is to be freed; it carries no session.
 */
package io.zennenex.nightfury.service

class NFFreeShuffleReaderByIteratorId(from : NetworkHostPort, val iterId : ByteBufferBlockIteratorId)
  extends NFMessage(from, Message.NFFreeShuffleReaderByIteratorId, -1L) {
}
