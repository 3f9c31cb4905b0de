package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentLinkedQueue

class ByteBufferBlockIteratorIdCollection {
  /**
   * Refreshed on every reader lookup of this shuffle, so only a shuffle nobody reads times out.
   * Uses the system clock, not NightFury.currentTimeMillis() as the other classes do.
   */
  @volatile var lastAccessTime = System.currentTimeMillis()

  def flushAccessTime(): Unit = lastAccessTime = System.currentTimeMillis()

  /**
   * A concurrent queue, so ids can be added and polled from several threads without a lock.
   */
  val collection = new ConcurrentLinkedQueue[ByteBufferBlockIteratorId]()
}
