/*
 * Serves requests for dimension file bytes on a pool of daemon worker threads. putEvent queues
 * requests, and workers poll them and read the bytes through the companion's read. Each worker
 * then sends an ack with the bytes to the requester, or an error message if the work fails. start
 * must run before shutdown, because shutdown walks the threads array that start fills.
 */
package io.zennenex.nightfury.service

import java.io.{RandomAccessFile, File}
import java.util.concurrent.{TimeUnit, LinkedBlockingQueue}

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

class DimensionDataDiskReader() extends Logging {

  class Worker() extends Runnable {
    override def run(): Unit = {
      // Declared outside the try so the catch can still reply to the sender of the event that
      // failed.
      var e: NFGetDimensionLocalFileData = null
      while (true) {
        try {
          // The timed poll returns null when the queue stays empty for 100 ms, and the loop then
          // simply polls again.
          e = eventBus.poll(100, TimeUnit.MILLISECONDS)
          if (e != null)
            doWork(e)
        } catch {
          // shutdown() interrupts the worker; stop instead of looping on
          case _: InterruptedException =>
            return
          case err: Throwable =>
            try {
              if (e != null)
                NettyClient.sendAsyncMsg(e.from, new NFErrorMessage(nf.nfServerHostport, "failed get dimension data", err, e.sessionId))
            } catch {
              case err1: Throwable =>
                log.error("[NightFury] Error happen in send err msg to from", err1)
            }
            log.error("[NightFury] Error happen in read dimension data", err)
        }
      }
    }
  }

  val threadNum = NightFury.getInstance().NFDimensionLocalReaderThreadNum
  var threads: Array[Thread] = _
  val eventBus: LinkedBlockingQueue[NFGetDimensionLocalFileData] =
    new LinkedBlockingQueue[NFGetDimensionLocalFileData](10240)

  val nf = NightFury.getInstance()

  private def doWork(event: NFGetDimensionLocalFileData): Unit = {
    val result = DimensionDataDiskReader.read(event.filePath)

    NettyClient.sendAsyncMsg(event.from,
      new NFGetDimensionLocalFileDataAck(nf.nfServerHostport, event.sessionId, result))
  }

  def putEvent(event: NFGetDimensionLocalFileData): Unit = {
    // Blocks the caller while 10240 events are already waiting.
    eventBus.put(event)
  }

  def start(): Unit = {
    threads = new Array[Thread](threadNum)
    for (i <- 0 until threadNum) {
      threads(i) = new Thread(new Worker())
      threads(i).setDaemon(true)
      threads(i).setName("NFDimensionLocalReader-%s".format(i))
    }
    threads.foreach(_.start())
  }

  def shutdown(): Unit = {
    for (i <- 0 until threadNum) {
      // Only signals the workers; it does not wait for them to finish.
      threads(i).interrupt()
    }
  }

}

object DimensionDataDiskReader {
  def read(path: String): Array[Byte] = {
    // Paths the dimensionFileManager holds in memory are served from its block's backing array,
    // and all others are read whole from disk.
    val inMemory = NightFury.getInstance().dimensionFileManager.isInMemory(path)
    if (inMemory) {
      val result = NightFury.getInstance().dimensionFileManager.loadMemoryBlock(path)
      result.array()
    } else {
      val file = new File(path)
      val bytes = new Array[Byte](file.length().asInstanceOf[Int])
      val raf = new RandomAccessFile(file, "r")
      // readFully fills the whole buffer, which was sized from the file length, and the finally
      // closes the file even when the read fails.
      try raf.readFully(bytes) finally raf.close()
      bytes
    }
  }
}
