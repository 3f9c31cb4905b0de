/*
 * Hands out group ids from one counter starting at 0, so the calls return 0, 1, 2 and so on. The
 * assert requires that the process is the coordinator.
 */
package io.zennenex.nightfury.datapipe

import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury._

object DatapipeGroupManager {
  val idAllocator = new AtomicLong(0)

  def mallocDatapipeGroupId(): Long = {
    assert(NightFury.getInstance().isCoordinator)
    return idAllocator.getAndIncrement()
  }
  
  def destroyDatapipeGroupId(dpid: Long) {
    println(f"xxx Destroy datapipe groupid ${dpid}")
  }
}
