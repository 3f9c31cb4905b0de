package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentLinkedQueue

class ByteBufferBlockIteratorIdCollection {
  /**
   * Uses the system clock, not NightFury.currentTimeMillis() as the other classes do.
   */
  val createTime = System.currentTimeMillis()
  /**
   * A concurrent queue, so ids can be added and polled from several threads without a lock.
   */
  val collection = new ConcurrentLinkedQueue[ByteBufferBlockIteratorId]()
}
