/*
 * Holds one duplicate of a file's shared mapping from construction on. It returns that duplicate
 * to the channel once the manager is closed and its own reference count has dropped to zero,
 * whichever of free or close comes last.
 */
package io.zennenex.nightfury.bytebuffer

import java.io.File
import java.nio.ByteBuffer

import io.zennenex.nightfury.NightFury

class ChannelBeeByteBufferManager(file: File) extends BeeByteBufferManager(file) {

  var refCount = 0
  val channelManager = NightFury.getInstance().fileChannelMapManager()
  var isClosed = false
  private val (fileChannel: BeeFileChannel, internalBuffer: ByteBuffer) = {
    val c = channelManager.getFileChannel(file)
    (c, c.duplicateByteBuffer())
  }

  override def malloc(start: Int, length: Int): BeeByteBuffer = {
    ???
  }

  override def free(): Unit = {
    assert(refCount > 0)
    refCount -= 1
    if (refCount == 0 && isClosed) {
      fileChannel.returnByteBuffer()
    }
  }

  override def close() = {
    isClosed = true
    if (refCount == 0 && isClosed) {
      fileChannel.returnByteBuffer()
    }
  }
}
