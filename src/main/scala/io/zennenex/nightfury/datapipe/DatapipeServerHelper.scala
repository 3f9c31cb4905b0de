/*
 * Runs a fixed pool of daemon reader threads that share one unbounded queue: callers pass requests
 * to addReqest, and every handler is built on that same queue. The single helper is created lazily
 * by getInstance, and close stops each handler and then interrupts its thread.
 */
package io.zennenex.nightfury.datapipe

import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.nightfury.NightFury

object DatapipeServerHelper {
  @volatile private var instance: DatapipeServerHelper = _
  private val lock = new Array[Byte](0)

  /**
   * Double-checked locking: the volatile field makes the fully built helper visible to other
   * threads, and the second check inside the lock stops two threads from each creating one.
   */
  def getInstance(): DatapipeServerHelper = {
    if (instance == null) {
      lock.synchronized {
        if (instance == null)
          instance = new DatapipeServerHelper()
      }
    }
    instance
  }
}

//负责管理reader线程池
class DatapipeServerHelper {

  private val dataBus = new LinkedBlockingQueue[NFDatapipeGroupSendRequest]()

  val readerNumber = NightFury.getInstance.datapipeReaderThreadNum
  var readersRunnable = new Array[DatapipeServerHandler](readerNumber)
  var readersThread = new Array[Thread](readerNumber)

  for (i <- 0 until readerNumber) {
    readersRunnable(i) = new DatapipeServerHandler(dataBus)
    readersThread(i) = new Thread(readersRunnable(i))
    readersThread(i).setName(s"DatapipeServerHandler-${i}")
    readersThread(i).setDaemon(true)
    readersThread(i).start()
  }

  def addReqest(e: NFDatapipeGroupSendRequest): Unit = {
    dataBus.add(e)
  }

  def close() = {
    for (i <- 0 until readerNumber) {
      readersRunnable(i).close()
      readersThread(i).interrupt()
    }
  }
}
