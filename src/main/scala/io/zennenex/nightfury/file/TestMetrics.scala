/*
 * Process-wide atomic counters for accumulated write time and write count.
 */
package io.zennenex.nightfury.file

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

object TestMetrics {
  val totalWriteTime = new AtomicLong()
  val totalWriteCount = new AtomicInteger()
}
