/*
 * Keeps one shared NettyConnection per NetworkHostPort and hands it out through getChannel, which
 * moves each connection through FRESH, INITIALIZING, CONNECTED, CONNECTED_VERIFYING and
 * VERIFIED_CONNECTED. Status reads and changes happen under the connection's own monitor, so the
 * first thread to see FRESH or a dead channel claims the work, and other threads wait on that
 * monitor until they are notified. Connecting and remote verification run outside the monitor.
 * After init() starts it, a daemon thread flushes every pooled channel on a fixed period and
 * counts flush failures per host.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.function

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.NConnectionStatus.NConnectionStatus

import scala.util.Try

class ConnectionPools(channelNumber: Int) extends Logging {
  private val pools = new ConcurrentHashMap[NetworkHostPort, NettyConnection]()
  /**
   * Running count of flush failures per host name, created lazily on a host's first failure.
   */
  private val exceptionSummaryByHost = new ConcurrentHashMap[String, AtomicLong]()
  private val totalExceptionCount = new AtomicLong()
  private val lock = new Array[Byte](0)
  /**
   * Minimum gap between two flush-failure log lines; failures inside the gap are only counted.
   */
  private val exceptionLogIntervalMs = 3000

  private val channelFlushThread = new Thread("NightFury-Channel-Flusher") {
    override def run(): Unit = {
      val asyncFlushLetency = NightFury.nfSendMessageAsyncFlushLetency
      // Backdated by one interval so the first failure is logged at once.
      var lastExceptionLogTimestamp = System.currentTimeMillis() - exceptionLogIntervalMs
      // A latency of zero or less makes the thread exit at once, so nothing is flushed in the
      // background.
      while (asyncFlushLetency > 0) {
        val iterator = pools.entrySet().iterator()
        while (iterator.hasNext) {
          val e = iterator.next()
          try {
            val c = e.getValue.getChannel()
            if (c != null) c.flush()
          } catch {
            case ex: Throwable =>
              totalExceptionCount.incrementAndGet()
              // Entries with no host are still counted in totalExceptionCount but get no per-host
              // counter.
              if (e.getKey != null && e.getKey.host != null) {
                exceptionSummaryByHost.computeIfAbsent(e.getKey.host, new function
                .Function[String, AtomicLong] {
                  override def apply(t: String): AtomicLong = new AtomicLong()
                }).incrementAndGet()
              }
              val now = System.currentTimeMillis()
              if (now - lastExceptionLogTimestamp >= exceptionLogIntervalMs) {
                logError(s"Total exceptions: ${totalExceptionCount.get()}, " +
                  s"exception during flush channel to ${e.getKey}", ex)
                lastExceptionLogTimestamp = now
              }
          }
        }
        Thread.sleep(asyncFlushLetency)
      }
    }
  }
  // Daemon, so the endless flush loop never keeps the JVM alive.
  channelFlushThread.setDaemon(true)

  def this() = {
    // One channel per connection, the only count NettyConnection accepts.
    this(1)
  }

  def init(): Unit = {
    // Must be called once; starting the same Thread a second time throws
    // IllegalThreadStateException.
    channelFlushThread.start()
  }

  /**
    * This method employs some standard double lock check idioms:
    * +-----------------+-----------------------+------------------+
    * | Current status  | Is verify required ?  | Lock or not      |
    * +-----------------+-----------------------+------------------+
    * | FRESH           | Yes                   | Lock!            |
    * | FRESH           | No                    | Lock!            |
    * | INITIALIZING    | Yes                   | Wait, double chk |
    * | INITIALIZING    | No                    | Wait, double chk |
    * | CONNECTED       | Yes                   | Lock!            |
    * | CONNECTED       | No                    | Access directly  |
    * | VERIFIED        | Doesn't matter        | Access directly  |
    * +-----------------+-----------------------+------------------+
    */
  def getChannel(hostPort: NetworkHostPort, verify: Boolean,
                 getChannelTimeout: Long = 5000):
  NettyConnection = {
    // computeIfAbsent makes concurrent first callers for a host share a single NettyConnection.
    val conn = pools.computeIfAbsent(hostPort, new function.Function[NetworkHostPort, NettyConnection] {
      override def apply(t: NetworkHostPort): NettyConnection = NettyConnection(hostPort, channelNumber)
    })
    // The first flag means this thread must connect; the second means it must also see that the
    // connection gets verified.
    val (curThreadDoInit, curThreadMayNeedVerify) = conn.synchronized(
      if (verify) conn.status match {
        // <FRESH, verify> => Lock!
        case NConnectionStatus.FRESH =>
          // Setting INITIALIZING while holding the monitor claims the connect step, so later
          // threads take the waiting branch instead.
          conn.setStatus(NConnectionStatus.INITIALIZING)
          (true, true)
        // <CONNECTED_VERIFYING, verify> or <INITIALIZING, Verify> => wait -> double check
        case NConnectionStatus.INITIALIZING | NConnectionStatus.CONNECTED_VERIFYING =>
          // Runs while this thread holds conn's monitor, which conn.wait inside requires.
          waitOtherThreadInitOrVerify(hostPort, verify, getChannelTimeout, conn)
        // <CONNECTED, verify> => Lock!
        case NConnectionStatus.CONNECTED =>
          (false, true)
        // <VERIFIED_CONNECTED, verify> => check and access directly
        case NConnectionStatus.VERIFIED_CONNECTED =>
          // A verified connection whose channel has died goes back to INITIALIZING and must be
          // verified again after reconnecting.
          if (checkCurrentChannelOkay(conn)) {
            (false, false)
          } else {
            conn.setStatus(NConnectionStatus.INITIALIZING)
            (true, true)
          }
      } else conn.status match {
        // <FRESH, no verify> => Lock!
        case NConnectionStatus.FRESH =>
          conn.setStatus(NConnectionStatus.INITIALIZING)
          (true, false)
        // <INITIALIZING, no verify> => wait -> double check
        case NConnectionStatus.INITIALIZING =>
          waitOtherThreadInitOrVerify(hostPort, verify, getChannelTimeout, conn)
        // <CONNECTED,/CONNECTED_VERIFYING, no verify> => check and access directly
        case NConnectionStatus.CONNECTED | NConnectionStatus.CONNECTED_VERIFYING |
             NConnectionStatus.VERIFIED_CONNECTED =>
          if (checkCurrentChannelOkay(conn)) {
            (false, false)
          } else {
            conn.setStatus(NConnectionStatus.INITIALIZING)
            (true, false)
          }
      }
    )

    // Set only by the thread that moves the status to CONNECTED_VERIFYING, so only one thread
    // verifies at a time.
    var curThreadDoVerify = false

    // If need init
    if (curThreadDoInit) {
      val tryResult = Try {
        // With seven retries and the sleep doubling from 100 ms (100, 200, up to 6400), a dead
        // channel is given up on after about 12.7 s of sleeping.
        val maxReInitCount = 7
        var i = 0
        var interval = 100
        conn.init()
        var channel = conn.getChannel()
        while (i < maxReInitCount && (channel == null || !channel.isActive || !channel.isOpen)) {
          log.error(s"[NightFury] Netty connection to host ${conn.hostPort} closed," +
            s" reconnecting, repeat times: ${i + 1}")
          Thread.sleep(interval)
          interval *= 2
          conn.init()
          channel = conn.getChannel()
          i = i + 1
        }
        if (channel == null || !channel.isActive || !channel.isOpen) {
          throw new IllegalStateException(s"Channel to ${conn.hostPort} still inactive after $maxReInitCount re-inits")
        }
      }
      if (!tryResult.isSuccess) {
        // Back to FRESH so the next caller retries the connect; notifyAll wakes waiting threads so
        // they see that state.
        conn.synchronized(conn.setStatus(NConnectionStatus.FRESH).notifyAll())
        throw new NFConnectTargetException(hostPort, "Cannot init channel due to:",
          exInSend = false, tryResult.failed.get)
      }
      if (curThreadMayNeedVerify) {
        conn.synchronized {
          curThreadDoVerify = true
          conn.setStatus(NConnectionStatus.CONNECTED_VERIFYING).notifyAll()
        }
      } else {
        // Any thread waiting in waitAndCheckTargetLeastState wakes and re-reads the status.
        conn.synchronized(conn.setStatus(NConnectionStatus.CONNECTED).notifyAll())
      }
    }

    // Reached when the connection was already CONNECTED. The status is re-read under the monitor
    // because another thread may have verified, started verifying or re-initializing in between.
    if (curThreadMayNeedVerify && !curThreadDoVerify) {
      conn.synchronized {
        conn.status match {
          // CONNECTED => CONNECTED_VERIFYING
          case NConnectionStatus.CONNECTED =>
            curThreadDoVerify = true
            conn.setStatus(NConnectionStatus.CONNECTED_VERIFYING).notifyAll()
          // VERIFIED_CONNECTED => used as it is
          case NConnectionStatus.VERIFIED_CONNECTED =>
          // INITIALIZING / CONNECTED_VERIFYING => wait; a connection left CONNECTED is verified here
          case NConnectionStatus.INITIALIZING | NConnectionStatus.CONNECTED_VERIFYING =>
            if (waitOtherThreadInitOrVerify(hostPort, verify, getChannelTimeout, conn)._2) {
              curThreadDoVerify = true
              conn.setStatus(NConnectionStatus.CONNECTED_VERIFYING).notifyAll()
            }
          case value => throw new NFConnectTargetException(hostPort,
            s"Cannot get connection due to bad connection status: $value",
            exInSend = false, null)
        }
      }
    }

    if (curThreadDoVerify) {
      val tryResult = Try {
        conn.verifyConnection()
      }
      if (!tryResult.isSuccess) {
        // Falling back to CONNECTED leaves the channel in use, and lets a later verifying caller
        // or a waiter (through the flag from waitOtherThreadInitOrVerify) try verification again.
        conn.synchronized(conn.setStatus(NConnectionStatus.CONNECTED).notifyAll())
        throw new NFConnectTargetException(hostPort, "Cannot verify channel due to:",
          exInSend = false, tryResult.failed.get)
      }

      conn.synchronized {
        conn.setStatus(NConnectionStatus.VERIFIED_CONNECTED).notifyAll()
      }
    }

    conn
  }

  /**
   * The caller must hold conn's monitor. Returns once the status reaches leastState or the time
   * runs out; it does not throw. The < test uses the ordering that NConnectionStatus defines. Each
   * wake takes at least 1 ms off the budget, so even zero-length wakes end the loop. For example,
   * 5000 ms with a wake after 1200 ms leaves 3800 ms.
   */
  private def waitAndCheckTargetLeastState(leastState: NConnectionStatus,
                                           getChannelTimeout: Long, conn: NettyConnection): Unit = {
    var to = getChannelTimeout
    while (conn.status < leastState && to > 0) {
      val st = System.currentTimeMillis()
      try {
        conn.wait(to)
        to -= Math.max(System.currentTimeMillis() - st, 1)
      } catch {
        case _: InterruptedException =>
          to -= Math.max(System.currentTimeMillis() - st, 1)
      }
    }
  }

  /**
   * Returns the same (doInit, mayNeedVerify) pair as getChannel's first step. Without verify, any
   * connected state is enough. With verify, a plain CONNECTED status returns (false, true), which
   * means an earlier verification failed and the caller should verify itself. Any other state
   * after the wait, such as FRESH after a failed connect, throws.
   */
  private def waitOtherThreadInitOrVerify(hostPort: NetworkHostPort, verify: Boolean,
                                          getChannelTimeout: Long,
                                          conn: NettyConnection): (Boolean, Boolean) = {
    if (verify) {
      waitAndCheckTargetLeastState(NConnectionStatus.VERIFIED_CONNECTED, getChannelTimeout, conn)
    } else {
      waitAndCheckTargetLeastState(NConnectionStatus.CONNECTED, getChannelTimeout, conn)
    }
    conn.status match {
      case NConnectionStatus.CONNECTED | NConnectionStatus.CONNECTED_VERIFYING |
           NConnectionStatus.VERIFIED_CONNECTED
        if !verify => (false, false)
      case NConnectionStatus.CONNECTED if verify => (false, true)
      case NConnectionStatus.VERIFIED_CONNECTED => (false, false)
      case err => throw new NFToTargetException(hostPort,
        s"Timeout get connection to $hostPort, connection is in state $err", exInSend = false, null)
    }
  }

  /**
   * A channel counts only if it is present, active and open; a missing channel also sends
   * getChannel back to INITIALIZING.
   */
  private def checkCurrentChannelOkay(conn: NettyConnection): Boolean = {
    val channel = conn.getChannel()
    channel != null && channel.isActive && channel.isOpen
  }
}
