/*
 * Base for a message service that spreads incoming messages across a fixed number of queues, each
 * drained by its own handler thread. run creates the queues and handler threads, then stays in a
 * monitoring loop that watches queue sizes and whether cleanup still runs, until close is called.
 * putMessage picks a queue from the caller's thread number. Handler threads answer or complete UDF
 * acknowledgement messages themselves and pass every other message to the subclass's handle.
 * startServer must be called before run finishes, since run closes the server on exit, and it
 * starts the self-rescheduling cleanup timer.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.utils.Clock
import io.zennenex.nightfury.NightFury

import java.util.TimerTask
import java.util.concurrent.{LinkedBlockingDeque, TimeUnit}

/**
  * NFService Listener main NightFury Message and dispatch message handlers
  *
  * + --------------- +                  +-------------------+
  * |  main thread    |   putMessage     |  bus handler      |    Actor pattern
  * |                 | +--------------> |                   |
  * |                 |                  |                   |
  * |  netty server   |                  |                   |
  * + --------------- +                  + ------------------+
  * ^                                          |
  * |                                          |
  * |                 handle message           |
  * |         <-----------------------------------
  * |
  * v
  *
  */

abstract class NFService(busHandlerNumber: Int) extends Runnable with Logging {

  /**
   * Milliseconds between cleanup rounds; run's loop also treats three times this value without a
   * round as a hang.
   */
  protected val ResourceCleanupIntervalMS = NightFury.getInstance().nfResourceCleanerCheckInterval

  protected val ResourceCleanupTTLMS = NightFury.getInstance().nfResourceCleanerTTLMS

  /**
   * Reads the handler count from a system property, defaulting to 4; a non-numeric value makes
   * toInt throw NumberFormatException.
   */
  def this() {
    this(System.getProperty("crux.datapipe.client.handler.number", "4").toInt)
  }

  protected val clock: Clock = NightFury.getInstance().clock

  protected val debugMessage = NightFury.getInstance().nfMessageDebug

  /**
   * One deque per handler thread; the slots stay null until run fills them, so putMessage needs
   * run to have started.
   */
  protected val buses = new Array[LinkedBlockingDeque[NFMessage]](busHandlerNumber)
  /**
   * Set by close from any thread and polled by run's loop; volatile makes the change visible
   * there.
   */
  @volatile private var isClosed = false

  /**
   * Written on the timer thread by each cleanup round and read by run's loop to spot a stalled
   * cleaner.
   */
  private var lastResourceCleanupTime = NightFury.currentTimeMillis()

  private var busHandlers: Array[BusHandler] = null
  private var busHandlerThreads: Array[Thread] = null
  protected var server: NettyChannel = null

  /**
   * Keeps the cleanup-hang warning to one log line for the service's lifetime.
   */
  private var warningLogOnce = false

  protected def getBusHandlerNumber = busHandlerNumber

  def init(): Unit

  def schedulerTask(task: TimerTask, delayMs: Int): Unit = {
    NightFury.getInstance().clock.schedule(task, delayMs)
  }

  /**
   * Schedules the first cleanup round one interval ahead, then binds the Netty channel and returns
   * what serve reports.
   */
  protected def startServer(hostPort: NetworkHostPort, retryNewPort: Boolean = false): NetworkHostPort = {
    schedulerTask(new ResourceCleanerTask, ResourceCleanupIntervalMS)
    server = new NettyChannel(this)
    server.serve(hostPort.host, hostPort.port, retryNewPort)
  }

  /**
   * Each handler stops after its current poll of up to 100 ms; run's loop then sees isClosed,
   * joins the threads and closes the server.
   */
  def close(): Unit = {
    if (busHandlers != null) busHandlers.foreach {
      bh => if (bh != null) bh.close()
    }
    isClosed = true
  }

  def putMessage(event: NFMessage) {
    // the calling thread's number picks the bus
    val localNum = ThreadLocalNum.localNum.get().value
    // With 4 handlers, a thread whose number is 7 always uses bus 3, so messages from one thread
    // keep their order.
    val busNumber = localNum % busHandlerNumber
    buses(busNumber).put(event)
  }

  protected def handle(event: NFMessage)

  @inline
  private def handleUdfMessage(e: NFMessage): Boolean = {
    e match {
      case ack: NFUDFMessageWithAck => {
        // Client side: a null t means the remote action succeeded, otherwise the session is failed
        // with that throwable.
        if (ack.isAck) {
          // UDF Client receive ack from server
          if (ack.t == null) {
            NightFury.getInstance().sessionManager.actionDone(ack.sessionId, ack)
          } else {
            NightFury.getInstance().sessionManager.actionError(ack.sessionId, ack.t)
          }
        } else {
          // UDF Server receive message from client
          try {
            // A throwable is stored on the message instead of escaping, so the sender still gets
            // an ack carrying the error.
            ack.run()
          } catch {
            case t: Throwable => {
              ack.t = t
            }
          }
          // The same object becomes the reply: marked as an ack, with from set to this server so
          // the client takes the isAck branch.
          ack.isAck = true
          val target = ack.from
          ack.from = NightFury.getInstance().nfServerService.self
          log.info("[NigthFury] Send ack udf message {%s} to %s".format(ack, target))
          NettyClient.sendAsyncMsg(target, ack)
        }
        true
      }
      case _ => {
        false
      }
    }
  }

  private def busHandlerName(idx: Int) = s"BusHandler-${this.getClass.getSimpleName}-$idx"

  override def run(): Unit = {
    var currentTimeMillis: Long = NightFury.currentTimeMillis()
    busHandlers = new Array[BusHandler](busHandlerNumber)
    busHandlerThreads = new Array[Thread](busHandlerNumber)

    for (i <- 0 until busHandlerNumber) {
      buses(i) = new LinkedBlockingDeque[NFMessage]()
      busHandlers(i) = new BusHandler(buses(i))
      busHandlerThreads(i) = new Thread(busHandlers(i))
      busHandlerThreads(i).setName(busHandlerName(i))
      busHandlerThreads(i).start()
    }

    logInfo(s"[NightFury] NFService: ${this.getClass.getSimpleName}" +
      s" ${Thread.currentThread().getName}-${Thread.currentThread().getId}" +
      s" main thread start working...")

    while (!isClosed) {
      try {
        val nowTime = NightFury.currentTimeMillis()

        // With a 1000 ms interval, the warning fires once no cleanup round has started for over
        // 3000 ms.
        if (nowTime - lastResourceCleanupTime > ResourceCleanupIntervalMS * 3 && !warningLogOnce) {
          log.warn("[NightFury] service %s cleanup thread has hang!!!"
            .format(this.getClass.getSimpleName))
          warningLogOnce = true
        }

        // Queue sizes are checked about every ten seconds.
        if (nowTime - currentTimeMillis > 10 * 1000) {
          currentTimeMillis = nowTime
          buses.zipWithIndex.foreach {
            case (bus, idx) => {
              val busSize = bus.size()
              // Above 50000 pending messages the queue is cleared and those messages are dropped;
              // lower thresholds only log.
              if (busSize > 50000) {
                logError(s"[NightFury] Bus " +
                  s"size $busSize really huge and clear it, ${busHandlerName(idx)} may be slow or hang.")
                buses(idx).clear()
              } else if (busSize > 10000) {
                logError(s"[NightFury] Bus " +
                  s"size $busSize ${busHandlerName(idx)} may be slow or hang.")
              } else if (busSize > 2000) {
                logError(s"[NightFury] Bus " +
                  s"size $busSize ${busHandlerName(idx)} may be really slow.")
              } else if (busSize > 1000) {
                logWarning(s"[NightFury] Bus size " +
                  s"$busSize ${busHandlerName(idx)} may be slow.")
              }
            }
          }
        }
        // Sets the loop's cadence, so close is noticed within about 100 ms.
        Thread.sleep(100)
      } catch {
        case t: Throwable => {
          log.warn("Error found in listener bus", t)
        }
      }
    }

    logInfo(s"[NightFury] NFService: ${this.getClass.getSimpleName}" +
      s" ${Thread.currentThread().getName}-${Thread.currentThread().getId}" +
      s" main thread finish working due to closed...")

    // Waits for every handler to leave its loop before closing the server that startServer set.
    busHandlerThreads.foreach(_.join())
    server.close()

    logInfo(s"[NightFury] NFService: ${this.getClass.getSimpleName}" +
      s" ${Thread.currentThread().getName}-${Thread.currentThread().getId}" +
      s" main thread finish cleaning works...")
  }

  /**
   * Drains one deque on its own thread.
   */
  private class BusHandler(bus: LinkedBlockingDeque[NFMessage]) extends Runnable {
    @volatile private var isClosed = false

    def close(): Unit = {
      isClosed = true
    }

    override def run(): Unit = {
      logInfo(s"Bus handler ${Thread.currentThread().getName} start...")
      while (!isClosed) {
        try {
          // A timed poll lets an idle handler re-check isClosed every 100 ms.
          val event = bus.poll(100, TimeUnit.MILLISECONDS)
          if (event != null) {
            try {
              if (log.isTraceEnabled) {
                log.trace("Message receive from %s, message: [%s]"
                  .format(event.from, event))
              }

              if (debugMessage) {
                logInfo("Message receive from %s, message: [%s]"
                  .format(event.from, event))
              }

              if (!handleUdfMessage(event)) {
                handle(event)
              }
            } catch {
              // Catching here keeps one failing message from ending the handler loop.
              case t: Throwable => {
                logError(s"Found exception during message $event handle:", t)
              }
            }
          }
        } catch {
          case e: Throwable => {
            logError("Found exception during message handle:", e)
          }
        }
      }
      logInfo(s"Bus handler ${Thread.currentThread().getName} exit due to close is called.")
    }
  }

  protected def resourceClean(): Unit

  /**
   * Each round records its start time before cleaning, and reschedules itself in finally, so a
   * throwing cleanup does not stop later rounds.
   */
  class ResourceCleanerTask extends TimerTask {
    override def run(): Unit = {
      lastResourceCleanupTime = NightFury.currentTimeMillis()
      try {
        resourceClean()
      } catch {
        case t: Throwable => {
          log.warn("[NightFury] error happen in resource cleaner", t)
        }
      } finally {
        // The next round is scheduled even when this one threw.
        schedulerTask(new ResourceCleanerTask, ResourceCleanupIntervalMS)
      }
    }
  }

}
