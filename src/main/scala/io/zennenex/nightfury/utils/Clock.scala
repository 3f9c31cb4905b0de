/*
 * Caches wall-clock millis in a volatile field that a daemon timer refreshes about every
 * millisecond; reads skip the system call unless nf.clock.use.system is true. The timer also runs
 * callers' tasks, and shutdown cancels it, which ends the refreshes.
 */
package io.zennenex.nightfury.utils

import java.util.{Timer, TimerTask}

private[nightfury] class Clock() {

  val useSystemClock = System.getProperty("nf.clock.use.system", "false").toBoolean

  val clockUpdateInterval = 1

  @volatile var timeInMills = System.currentTimeMillis()

  private val timer = new Timer(true)

  def currentTimeMillis(): Long = {
    if (useSystemClock) System.currentTimeMillis() else timeInMills
  }

  def schedule(task: TimerTask, intervalMS: Int) = {
    timer.schedule(task, intervalMS)
  }

  def scheduleRepeat(task: TimerTask, delayMS: Int, periodMS: Int) = {
    timer.scheduleAtFixedRate(task, delayMS, periodMS)
  }

  def shutdown(): Unit = {
    timer.cancel()
  }

  // refreshes the cached time and reschedules itself
  class UpdateClock() extends TimerTask {
    override def run(): Unit = {
      timeInMills = System.currentTimeMillis()
      // Each run queues the next one-shot refresh, so only one refresh is pending at a time.
      schedule(new UpdateClock(), clockUpdateInterval)
    }
  }

  schedule(new UpdateClock(), clockUpdateInterval)

}
