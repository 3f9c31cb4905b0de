/*
 * Shares one read-only memory mapping per file path. Channels are created once per absolute path,
 * and duplicates of the mapping are handed out with a reference count. An idle mapping can be
 * released and is mapped again on the next request. The empty array serves only as the monitor
 * guarding the mapping.
 */
package io.zennenex.nightfury.bytebuffer

import java.io.{File, RandomAccessFile}
import java.nio.ByteBuffer
import java.nio.channels.FileChannel.MapMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.nightfury.NightFury

case class BeeFileChannel(file: File) {

  private var byteBuffer: ByteBuffer = null
  private val refCount = new AtomicInteger(0)
  private var lastAccessTime = NightFury.currentTimeMillis()
  private val lock: Array[Byte] = new Array[Byte](0)
  private var len = 0

  private val uselessTimeoutInterval = NightFury.getInstance().NFByteBufferUselessCleanupInterval()
  private val cleanupTTL = NightFury.getInstance().NFByteBufferCleanupTTL()

  def duplicateByteBuffer(): ByteBuffer = lock.synchronized {
    // Under lock, so the file is mapped only once and the clean-up cannot free the mapping before
    // it is duplicated. The mapping stays valid after raf is closed.
    if (byteBuffer == null) {
      val raf = new RandomAccessFile(file, "r")
      try {
        this.byteBuffer = raf.getChannel.map(MapMode.READ_ONLY, 0, file.length())
        len = byteBuffer.limit()
      } finally raf.close()
    }

    lastAccessTime = NightFury.currentTimeMillis()
    refCount.incrementAndGet()
    byteBuffer.duplicate()
  }

  /**
    * refcount为0，并且到达了回收的时间
    */
  private[bytebuffer] def freeUnusedByteBuffer(): Int = lock.synchronized {
    val freeTime = NightFury.currentTimeMillis() - lastAccessTime
    // Releases when nobody holds a duplicate and it has been idle past the unused interval, or
    // when idle past the TTL even if duplicates are still out. Returns the bytes released, or 0.
    if ((refCount.get() == 0 && freeTime > uselessTimeoutInterval) || freeTime > cleanupTTL) {
      if (byteBuffer == null)
        0
      else {
        NFByteBufferUtils.dispose(byteBuffer)
        byteBuffer = null
        size()
      }
    } else {
      0
    }
  }

  def returnByteBuffer(): Unit = {
    refCount.decrementAndGet()
  }

  def size(): Int = len

}

class BeeFileChannelManager {
  private val fileChannelManager = new ConcurrentHashMap[String, BeeFileChannel]()

  /**
   * Synchronized so that two callers asking for the same path cannot both create a channel.
   */
  def getFileChannel(file: File): BeeFileChannel = synchronized {
    val k = file.getAbsolutePath
    var res = fileChannelManager.get(k)
    if (res == null) {
      res = new BeeFileChannel(file)
      fileChannelManager.put(k, res)
    }

    assert(res != null)
    res
  }
}
