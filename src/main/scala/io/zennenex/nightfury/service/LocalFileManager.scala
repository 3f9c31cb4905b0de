/*
 * Lists the regular files in requested directories for remote callers, and gathers such listings
 * from the cluster's servers. putEvent queues incoming list requests, and four daemon worker
 * threads started by start() drain the queue. Each worker builds the file list for a request and
 * replies to the sender through NettyClient. The companion object sends one request per host,
 * waits on each session in turn and collects the results.
 */
package io.zennenex.nightfury.service

import java.io.File
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

import scala.collection.mutable.ArrayBuffer

class LocalFileManager extends Logging {

  var threads: Array[Thread] = _
  /**
   * The queue holds at most 10240 requests, so putEvent blocks callers once it is full.
   */
  val eventBus = new LinkedBlockingQueue[NFListDirectoryFilesMessage](10240)
  val nf = NightFury.getInstance

  class Worker extends Runnable {
    override def run(): Unit = {
      var e: NFListDirectoryFilesMessage = null
      while (true) {
        try {
          // The 100 ms timeout returns null when the queue is idle, and null is skipped, so the
          // loop keeps running until it is interrupted.
          e = eventBus.poll(100, TimeUnit.MILLISECONDS)
          if (e != null) {
            doWork(e)
          }
        } catch {
          // shutdown() interrupts the worker; stop instead of looping on
          case _: InterruptedException =>
            return
          // After any other failure the sender of the message being handled gets an error reply,
          // and the worker keeps running.
          case e1: Throwable => {
            if (e != null) {
              try {
                NettyClient.sendAsyncMsg(e.from, new NFErrorMessage(nf.nfServerHostport, "failed get dimension data", e1, e.sessionId))
              } catch {
                case e2: Throwable => log.error("[NightFury] Error happen in send err msg to from", e2)
              }
            }
            log.error("[NightFury] Error happen in read dimension data", e1)
          }
        }

      }
    }

  }

  private def doWork(e: NFListDirectoryFilesMessage):Unit = {
    val filesInfo: ArrayBuffer[String] = new ArrayBuffer[String]()
    for ( i <- e.directories.indices) {
      val file: File = new File(e.directories(i))
      // Paths that are missing or are not directories are skipped without error, and only the
      // directory's direct regular files are listed.
      if (file.exists() && file.isDirectory) {
        filesInfo ++= file.listFiles().filter(_.isFile).map(_.getAbsolutePath)
      }
    }

    NettyClient.sendAsyncMsg(e.from,
      new NFDirectoryFileInfo(nf.nfServerHostport, e.sessionId, filesInfo.toArray), false)
  }

  def putEvent(event: NFListDirectoryFilesMessage) {
    eventBus.put(event)
  }

  def start() {
    // start() must run before shutdown(), which indexes into this array.
    threads = new Array[Thread](4)
    for (i <- 0 until 4) {
      threads(i) = new Thread(new Worker())
      threads(i).setDaemon(true)
      threads(i).setName("LocalFileMeta-%s".format(i))
    }
    threads.foreach(_.start())
  }

  def shutdown() {
    for (i <- 0 until 4) {
      threads(i).interrupt()
    }
  }

}

object LocalFileManager{

  /**
   * The wait per session is in milliseconds and defaults to 180000, which is three minutes; a
   * non-numeric property value makes toInt throw.
   */
  private val timeWait = System.getProperty("nf.shuffle.session.wait.time", "180000").toInt

  def loadFileInfo(directories: Array[String], hostPort: NetworkHostPort
                   ): NFSession = {
    val nf = NightFury.getInstance
    // The new session's id is sent with the request so the reply can be matched to this session.
    val session = nf.sessionManager.newSession()

    new NettyClient(hostPort, verify = false).
      sendMsg(new NFListDirectoryFilesMessage(nf.nfCoordHostport, session.sessionId, directories))
    session
  }
  def requestFileInfo(directories: Array[String]):Array[LocalFileMeta] = {
    val instance = NightFury.getInstance
    // servers grouped by host; only one server per host is asked
    val map: java.util.HashMap[String, ArrayBuffer[NetworkHostPort]] = new java.util.HashMap
    val iterator = instance.nfServerManager.serverMap.entrySet().iterator()
    while ( iterator.hasNext) {
      val entry = iterator.next()
      val value = map.get(entry.getKey.host)
      if (value == null) {
        val buffer = new ArrayBuffer[NetworkHostPort]()
        buffer += entry.getKey
        map.put(entry.getKey.host, buffer)
      } else {
        value += entry.getKey
      }
    }
    val sessions: ArrayBuffer[NFSession] = new ArrayBuffer[NFSession]
    val iterator2 = map.entrySet().iterator()
    while ( iterator2.hasNext) {
      val entry = iterator2.next()
      // Only the first server registered for each host is asked.
      sessions += loadFileInfo(directories, entry.getValue.head)
    }
    val res: ArrayBuffer[LocalFileMeta] = new ArrayBuffer
    for ( i <- sessions.indices){
      // Sessions are awaited in order, for up to timeWait each; a recorded cause is rethrown, and
      // the remaining sessions are not collected.
      sessions(i).wait(timeWait)
      if (sessions(i).getCause != null) throw sessions(i).getCause
      res += sessions(i).getResult.asInstanceOf[LocalFileMeta]
    }
    res.toArray
  }
}
