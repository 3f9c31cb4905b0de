/*
 * Collects per-request timestamps at eight numbered stages and turns them into aggregate
 * stage-to-stage durations. A TimingMetric holds one request's timestamps and can be written to or
 * read from a ByteBuf as MAX longs. When RESPONSE_CONSUMED is marked, it adds each stage's gap
 * from the previous stage into the shared globalAccum counters. A daemon thread and any
 * TimingModelDeltaReport instances read those shared counters and subtract their own last
 * snapshot.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.atomic.AtomicLong

import io.netty.buffer.ByteBuf

import scala.collection.mutable.ArrayBuffer

object TimingModel {
  /**
   * Stage indices must follow request order, because the accumulated gap for stage i is times(i)
   * minus times(i - 1).
   */
  val SESSION_START = 0

  val REQUEST_APP_SENT = 1

  val REQUEST_BEFORE_NETTY_SENT = 2
  val REQUEST_GOT = 3
  val RESPONSE_SENT_TO_PIPELINE = 4
  val RESPONSE_BYTE_SENT_TO_NETTY = 5

  val RESPONSE_GOT = 6
  val RESPONSE_CONSUMED = 7

  /**
   * MAX sizes every timestamp array and fixes the serialized form at MAX longs.
   */
  val MAX = 8

  // accumulated time spent between stage i-1 and stage i, per stage index
  val globalAccum = Array.fill(MAX)(new AtomicLong())

  val requestStartCount = new AtomicLong()
  val requestConsumedCount = new AtomicLong()

  /**
   * Sleep between printer passes, in milliseconds (default 1000).
   */
  val interval = System.getProperty("nf.statistics.interval", "1000").toLong

  val print = System.getProperty("nf.print.timingmodel", "false").toBoolean

  val thread = new Thread {
    override def run(): Unit = {
      // A zero baseline makes the first pass report totals since startup.
      var last = globalAccum.map(_ => 0L)
      var lastRequestStart = 0L
      var lastRequestConsumed = 0L
      while (true) {
        val cur = globalAccum.map(_.get())
        val requestStarted = requestStartCount.get()
        val requestConsumed = requestConsumedCount.get()
        val diff = cur.zip(last).map(t => t._1 - t._2)

        val rsThisSecond = requestStarted - lastRequestStart
        val rcThisSecond = requestConsumed - lastRequestConsumed
        if (print) {
          if (rcThisSecond != 0) {
            // drop(1) skips index 0, which nothing accumulates into. For example, 500 accumulated
            // over 250 consumed requests prints 2.00.
            val perRequest = diff.drop(1).map(_.toDouble / rcThisSecond)
              .map(x => f"$x%.2f ms/request")
              .mkString(" ")
            println(s"RequestStartPS: ${rsThisSecond} RequestConsumedPS ${rcThisSecond} $perRequest")
          } else {
            println("No Request.")
          }
        }

        last = cur
        lastRequestStart = requestStarted
        lastRequestConsumed = requestConsumed
        Thread.sleep(interval)
      }
    }
  }

  thread.setName("NightFury Statistics Thread")
  thread.setDaemon(true)
  // The thread starts when the object is first touched. Being a daemon, it does not keep the JVM
  // alive.
  thread.start()
}

class TimingModelDeltaReport {
  import TimingModel._

  /**
   * Each instance keeps its own baseline, so several reporters and the printer thread do not reset
   * each other's deltas.
   */
  private var last = globalAccum.map(_ => 0L)

  @volatile private var lastRequestStart = 0L
  @volatile private var lastRequestConsumed = 0L

  def getDeltaReport(): Array[(String, Double)] = {
    val cur = globalAccum.map(_.get())
    val requestStarted = requestStartCount.get()
    val requestConsumed = requestConsumedCount.get()

    val diff = cur.zip(last).map(t => t._1 - t._2)
    val rsThisPeriod = requestStarted - lastRequestStart
    val rcThisPeriod = requestConsumed - lastRequestConsumed
    last = cur
    lastRequestStart = requestStarted
    lastRequestConsumed = requestConsumed

    val ret = new ArrayBuffer[(String, Double)]()
    for (i <- 1 until diff.length) {
      // Produces keys nf.0-1 through nf.6-7, one per stage gap.
      ret += s"nf.${i - 1}-${i}" -> diff(i).toDouble
    }
    // total time from stage 1 to stage 6
    var roundTime = 0L
    // Consecutive gaps telescope, so summing diff(2) through diff(6) gives the time from stage 1
    // to stage 6.
    for (i <- 2 to 6) {
      roundTime += diff(i)
    }
    ret += "nf.1-6" -> roundTime.toDouble

    ret += "nf.request.start" -> rsThisPeriod.toDouble
    ret += "nf.request.consumed" -> rcThisPeriod.toDouble

    ret.toArray
  }
}

class TimingMetric {
  val times = new Array[Long](TimingModel.MAX)

  def markTime(modelIdx: Int): Unit = {
    markTime(modelIdx, System.currentTimeMillis())
  }

  @inline
  def markTime(modelIdx: Int, t: Long): Unit = {
    times(modelIdx) = t
    if (modelIdx == TimingModel.SESSION_START) {
      TimingModel.requestStartCount.incrementAndGet()
    } else if (modelIdx == TimingModel.RESPONSE_CONSUMED) {
      TimingModel.requestConsumedCount.incrementAndGet()
      // For example, with times 100, 102, 105 at stages 0 to 2, stage 1 adds 2 and stage 2 adds 3.
      for (i <- 1 until TimingModel.MAX) {
        TimingModel.globalAccum(i).addAndGet(times(i) - times(i - 1))
      }
    }
  }

  /**
   * Writes stages in index order. readFromBuf must consume the same count in the same order.
   */
  def writeToBuf(bb: ByteBuf): Unit = {
    for (i <- 0 until TimingModel.MAX) {
      bb.writeLong(times(i))
    }
  }

  def readFromBuf(bb: ByteBuf): Unit = {
    for (i <- 0 until TimingModel.MAX) {
      times(i) = bb.readLong()
    }
  }

  override def toString(): String = {
    val copy = new Array[Long](TimingModel.MAX)
    System.arraycopy(times, 0, copy, 0, TimingModel.MAX)
    // Index 0 keeps the absolute start and later slots become gaps, so 100, 102, 105 prints as
    // Timing(100,2,3,...).
    for (i <- 1 until TimingModel.MAX) {
      copy(i) = times(i) - times(i - 1)
    }
    s"Timing(${copy.mkString(",")})"
  }
}
