/*
 * Runs n daemon flush threads, each draining its own blocking queue of flush requests. A request
 * writes its buffer at the target's current position and records that position as the chunk
 * descriptor's start. It then updates the write metrics and hands the buffer to the request's
 * callback. Callers choose the queue index, so requests sent to one index are written in order.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury.file.{ChunkDesc, TestMetrics}
import io.zennenex.nightfury.file.ng.SeekableWrite

case class FlushRequest(sw: SeekableWrite, cd: ChunkDesc, bb: ByteBuffer, asyncCallback: Callback[ByteBuffer])

class FlushThreadGroups(n: Int) {
  private val messageQueues: Array[LinkedBlockingQueue[FlushRequest]] = Array.fill(n) {
    new LinkedBlockingQueue[FlushRequest]
  }
  private val totalFlushReqCount = new AtomicLong()
  private val totalFlushSuccCount = new AtomicLong()

  private val flushThreads: Array[Thread] = new Array[Thread](n)

  def sendFlushRequest(fr: FlushRequest, idx: Int): Unit = {
    totalFlushReqCount.incrementAndGet()
    messageQueues(idx).put(fr)
  }

  def flushReady(): Boolean = {
    // Requires both checks, since a request already taken from its queue may still be writing
    // while that queue looks empty.
    messageQueues.forall(queue => queue.isEmpty) && totalFlushReqCount.get() == totalFlushSuccCount.get()
  }

  for (i <- 0 until n) {
    val flushQueue = messageQueues(i)
    val thread = new Thread {
      override def run(): Unit = {
        while (true) {
          val req = flushQueue.take()

          val sw = req.sw
          val cd = req.cd
          val bb = req.bb
          val cb = req.asyncCallback

          // The position is read before the write, so cd.start marks where this chunk's bytes
          // begin.
          val pos = sw.position()
          val st = System.nanoTime()
          sw.write(bb)
          cd.start = pos
          totalFlushSuccCount.incrementAndGet()
          val nd = System.nanoTime()

          TestMetrics.totalWriteTime.addAndGet(nd - st)
          TestMetrics.totalWriteCount.incrementAndGet()

          // The callback runs after the write, so it can free or reuse the buffer.
          cb.call(bb)
        }
      }
    }

    thread.setName(s"NG-Flush-$i")
    thread.setDaemon(true)
    flushThreads(i) = thread
    thread.start()
  }
}
