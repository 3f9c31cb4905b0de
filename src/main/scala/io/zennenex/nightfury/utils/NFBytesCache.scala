/*
 * Pools 32 KiB heap ByteBuffers in two bounded queues so they can be reused. mallocPiece takes a
 * buffer from the first queue, then from the second, and allocates a new one only when both are
 * empty. freePiece puts a buffer back into the first queue, falls back to the second, and drops it
 * when both are full. A timer task registered when the object initializes logs the counters and
 * trims the second queue.
 */
package io.zennenex.nightfury.utils

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.nio.ByteBuffer
import scala.collection.JavaConversions._

private class NFBytesCache {
  /**
   * These hold 16384 and 131072 buffers, up to 512 MiB and 4 GiB of pooled memory at PieceSize
   * each.
   */
  val bytesCache: LinkedBlockingQueue[ByteBuffer] = new LinkedBlockingQueue[ByteBuffer](1 << 14)
  val bytesCacheL2: LinkedBlockingQueue[ByteBuffer] = new LinkedBlockingQueue[ByteBuffer](1 << 17)
}

object NFBytesCache extends Logging {
  private var instance: NFBytesCache = _
  private val lock: Array[Byte] = new Array[Byte](0)
  val PieceSize: Int = 32 * (1 << 10)

  private def getInstance(): NFBytesCache = {
    if (instance == null) {
      lock.synchronized {
        if (instance == null) instance = new NFBytesCache()
      }
    }
    instance
  }

  private val task = new TimerTask {
    override def run(): Unit = {
      logInfo("[NightFury] BytesCache Metrics: " +
        "total malloc times: %s, cache missing times: %s, free times: %s, drop times: %s, cache1 size: %s, cache2 size: %s"
          .format(totalMallocTimes.get(), mallocFailTimes.get(), freeTimes.get(), dropTimes.get(),
            getInstance().bytesCache.size(), getInstance().bytesCacheL2.size()))
      // When the first queue has fewer than 10 free slots, the whole second queue is emptied and
      // its buffers are left for garbage collection.
      if (getInstance().bytesCache.remainingCapacity() < 10 && getInstance().bytesCacheL2.size() > 0) {
        getInstance().bytesCacheL2.clear()
      }
    }
  }

  private val totalMallocTimes = new AtomicLong(0)
  private val mallocFailTimes = new AtomicLong(0)
  private val freeTimes = new AtomicLong(0)
  private val dropTimes = new AtomicLong(0)
  // The task reads the counters declared above, so it is scheduled only after they exist.
  NightFury.getInstance().clock.scheduleRepeat(task, 30 * 1000, 30 * 1000)

  // TODO : deal with the situation when mallocPiece > freePiece
  def mallocPiece(): ByteBuffer = {
    var a = getInstance().bytesCache.poll()
    totalMallocTimes.incrementAndGet()
    if (a == null) {
      a = getInstance().bytesCacheL2.poll()
      if (a == null) {
        mallocFailTimes.incrementAndGet()
        a = ByteBuffer.allocate(PieceSize)
      }
    }
    // clear resets position and limit but does not zero the contents, so a reused buffer may still
    // hold old bytes.
    a.clear()
    a
  }

  def freePiece(a: ByteBuffer) {
    // Buffers of any other capacity are ignored, which keeps every pooled buffer at PieceSize.
    if (a.capacity() == PieceSize) {
      freeTimes.incrementAndGet()
      if (!getInstance().bytesCache.offer(a)) {
        if (!getInstance().bytesCacheL2.offer(a)) {
          dropTimes.incrementAndGet()
        }
      }
    }
  }
}
