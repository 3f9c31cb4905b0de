/*
 * An InputStream iterator that is fed remote block data and errors, and stamps its creation time
 * when constructed.
 */
package io.zennenex.nightfury.service

import java.io.InputStream

import io.zennenex.nightfury.NightFury

trait ShuffleIteratorWithId extends Iterator[InputStream]{
  def getBlockIteratorId(): ByteBufferBlockIteratorId

  // receives data blocks fetched from a remote server
  def receiveRemoteDataBlocks(e: NFGetReduceBlockDataAck)

  def receiveRemoteDataError(e: NFErrorMessage): Unit = ???
  val createTimestamp = NightFury.currentTimeMillis()
}
