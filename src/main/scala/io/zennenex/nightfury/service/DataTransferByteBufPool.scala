/*
 * Recycles 8 KiB heap ByteBufs through one process-wide queue. malloc reuses a queued buffer or
 * allocates from Netty's pooled allocator, and free queues the buffer or releases it past the cap.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.LinkedBlockingQueue

import io.netty.buffer.{PooledByteBufAllocator, ByteBuf}
import io.zennenex.nightfury.NightFury

class DataTransferByteBufPool {
  val memoryPool = new LinkedBlockingQueue[ByteBuf]()

  /**
   * A reused buffer is handed back as it was freed, with no clearing of its contents or indexes.
   */
  def malloc(): ByteBuf = {
    val res = memoryPool.poll()
    if (res == null) {
      PooledByteBufAllocator.DEFAULT.heapBuffer(8 * 1024)
    } else {
      res
    }
  }

  def free(b: ByteBuf) = {
    // Buffers are queued only below MaxByteBufNumber. Any extra buffer is released.
    if (memoryPool.size() < DataTransferByteBufPool.MaxByteBufNumber) {
      memoryPool.put(b)
    } else {
      b.release()
    }
  }
}

object DataTransferByteBufPool {
  private var instance: DataTransferByteBufPool = _
  private val lock = new Array[Byte](0)
  /**
   * The cap is read from the NightFury configuration when this object first initialises.
   */
  val MaxByteBufNumber = NightFury.getInstance().NFDataTransferByteBufPoolMaxCapacity

  def getInstance(): DataTransferByteBufPool = {
    if (instance == null) {
      lock.synchronized {
        if (instance == null) {
          instance = new DataTransferByteBufPool
        }
      }
    }
    instance
  }
}
