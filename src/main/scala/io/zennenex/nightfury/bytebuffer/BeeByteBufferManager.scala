/*
 * Builds a per-file buffer manager, channel- or stream-based by a NightFury flag read once at
 * first use; subclasses supply malloc, free and close.
 */
package io.zennenex.nightfury.bytebuffer

import java.io.File

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

object BeeByteBufferManager {
  private val useChannelMapping = NightFury.getInstance.NFChannelReader

  def apply(file: File): BeeByteBufferManager = {
    if (useChannelMapping)
      new ChannelBeeByteBufferManager(file)
    else
      new StreamBeeByteBufferManager(file)
  }
}

abstract class BeeByteBufferManager(file: File) extends Logging {
  /**
   * Matches only the file given at construction.
   */
  def available(f: File): Boolean = file.equals(f)

  def malloc(start: Int, length: Int): BeeByteBuffer

  def free(): Unit

  def close(): Unit
}
