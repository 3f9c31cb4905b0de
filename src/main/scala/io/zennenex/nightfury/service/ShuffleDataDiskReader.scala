/*
 * Serves reduce-block fetch requests from a bounded queue with a pool of daemon worker threads,
 * which exist only once start is called. putEvent enqueues a request, and each worker polls the
 * queue until shutdown sets isClosed. doWork reads buffers from the local shuffle reader's
 * iterator into one batch and acknowledges it through that reader, closing the reader when its
 * data ends. A failure inside a worker is sent back to the requesting host as an error message for
 * that session.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.nightfury.file.NFByteBuffer
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.{NFServerShuffleFileManager, NightFury}

import scala.collection.mutable.ArrayBuffer

class ShuffleDataDiskReader extends Logging {
  case class RequestWrapper(event: NFGetReduceBlockData)
  
  val nf = NightFury.getInstance()
  var threads: Array[Thread] = null
  val threadNum = NightFury.getInstance().NFShuffleReaderThreadNum
  val localShuffleManager: NFServerShuffleFileManager = NightFury.getInstance.shuffleManager.localShuffleFileManager
  val MinBlock = NightFury.getInstance().nfRemoteFetchBlockMin
  val MaxBlock = NightFury.getInstance().nfRemoteFetchBlockMax
  val MaxBlockSize = NightFury.getInstance().nfRemoteFetchBlockMaxSize
  /**
   * Holds at most 10240 requests; put in putEvent blocks the caller while the queue is full.
   */
  val eventBus = new LinkedBlockingQueue[RequestWrapper](10240)
  
  /**
   * Volatile so that workers see shutdown; it neither interrupts nor joins them, so each stops
   * after its current poll or doWork call.
   */
  @volatile var isClosed: Boolean = false
  
  def putEvent(e: NFGetReduceBlockData) = eventBus.put(RequestWrapper(e))
  
  private def doWork(event: NFGetReduceBlockData): Unit = {
    val shuffleReader =
      localShuffleManager.getReaderIterator(event.from, event.iterId,
        event.shuffleId, event.reduceId)
    if (!shuffleReader.isClosed) {
      val iter = shuffleReader.getIterator
      
      val fetchResults = new ArrayBuffer[NFByteBuffer](MaxBlock)
      // The first block is always taken, so every ack carries at least one buffer, possibly the
      // end marker.
      var block = nextBlock(event, iter)
      fetchResults += block
      var finishCondition = false
      var fetchSize = block.size
      // Stop at a block end once MinBlock blocks are read, or when MaxBlock / MaxBlockSize is reached
      while (!block.isEOF && !finishCondition) {
        // With MinBlock 2 and MaxBlock 5, if the second block ends a block the batch stops at 2;
        // otherwise it continues to the next block end or to 5 blocks.
        if (fetchResults.size >= MinBlock && block.blockEnd)
          finishCondition = true
        // fetchSize is checked only after a block is added, so a batch can exceed MaxBlockSize by
        // up to one block.
        if (fetchResults.size >= MaxBlock || fetchSize > MaxBlockSize)
          finishCondition = true
        if (!finishCondition) {
          block = nextBlock(event, iter)
          fetchResults += block
          fetchSize += block.size
        }
      }
      // If the reader was closed during the read, the ack goes straight to event.from with no
      // skipped map ids, and the reader is not closed again.
      if (shuffleReader.isClosed) {
        log.warn(s"Someone request a closed client-${shuffleReader.clientId} send message, " +
          s"use disposable client instead, message context is ${fetchResults.mkString(",")}")
        NettyClient.sendAsyncMsg(event.from,
          new NFGetReduceBlockDataAck(nf.nfServerHostport, event.iterId,
            event.shuffleId, event.reduceId, fetchSize, fetchResults.toArray, null)
        )
        return
      }
      // Only a reader's first ack carries the skipMapId result; later acks send null.
      val emptyMapId = if (shuffleReader.isFirstTime) {
        shuffleReader.isFirstTime = false
        shuffleReader.skipMapId()
      } else null
      shuffleReader.sendMsg(new NFGetReduceBlockDataAck(nf.nfServerHostport,
        event.iterId, event.shuffleId, event.reduceId, fetchSize, fetchResults.toArray, emptyMapId))
      if (block.isEOF) {
        shuffleReader.close()
      }
    }
    
  }
  
  def start() = {
    threads = new Array[Thread](threadNum)
    for (i <- 0 until threadNum) {
      threads(i) = new Thread(new Worker)
      threads(i).setDaemon(true)
      threads(i).setName("NFShuffleReader-%s".format(i))
    }
    threads.foreach(_.start())
  }
  
  def shutdown() = {
    isClosed = true
  }
  
  /**
   * Never throws: a missing iterator, an exhausted iterator or a read failure all give
   * NFByteBuffer(-1, 0, true, null), and on failure the throwable is attached to it.
   */
  private def nextBlock(event: NFGetReduceBlockData, iter: Iterator[NFByteBuffer]) = {
    try {
      if (iter == null) {
        throw new RuntimeException("Can't find shuffleid %s.".format(event.shuffleId))
      }
      
      if (iter.hasNext)
        iter.next
      else
        NFByteBuffer(-1, 0, true, null)
    } catch {
      case t: Throwable =>
        val res = NFByteBuffer(-1, 0, true, null)
        log.warn("[NightFury] Error happened when read shuffle data", t)
        res.throwable = t
        res
    }
  }
  
  class Worker extends Runnable with Logging {
  
    private def getEventInfo(e: RequestWrapper) =
      s"shuffle ${e.event.shuffleId}, iter ${e.event.iterId}, session ${e.event.sessionId}"
  
    override def run(): Unit = {
      var e: RequestWrapper = null
      while (!isClosed) {
        try {
          // The 100 ms timeout lets the loop recheck isClosed even when no requests arrive.
          e = eventBus.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
          if (e != null) {
            doWork(e.event)
          }
        }
        catch {
          case t: Throwable =>
            // e is the request being processed, so the error reaches its sender under the same
            // session id.
            NettyClient.sendAsyncMsg(e.event.from, new NFErrorMessage(
              nf.nfServerHostport, s"failed get ${getEventInfo(e)} data", t, e.event.sessionId))
            log.warn(s"[NightFury] Error happen in read ${getEventInfo(e)} data", t)
        }
      }
    }
  }
}
