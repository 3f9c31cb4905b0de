/*
 * Streams byte-array responses for one datapipe partition from that partition's distinct server
 * locations. Construction sends the first requests, and each next call sends more. Each server has
 * at most one request in flight, and MaxRequestInFlight caps the total. Responses are put on a
 * blocking queue through addResponseData, and hasNext takes them one at a time with a timeout.
 * Iteration ends once every distinct server has sent a finished response. The companion maps
 * iterator ids to live iterators; initialize registers this iterator and closeIter removes it,
 * sends close messages and frees each server's connection.
 */
package io.zennenex.nightfury.datapipe

import java.util
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue, TimeUnit}

import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.{NFMessage, NetworkHostPort, NettyClient, TimingMetric, TimingModel}
import io.zennenex.nightfury.NightFury

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class DatapipeReaderIterator[REQUEST](readerFactoryName: String,
                                      rsId: DatapipeResourceID,
                                      datapipeId: Long,
                                      part: DatapipePartition[REQUEST],
                                      dc: DatapipeClient[_]) extends Iterator[Array[Byte]] with Logging {

  val RealDataFetchTimeout = DatapipeReaderIterator.DataFetchTimeout
  private val createTime = System.currentTimeMillis()
  private var closed: Boolean = false
  val nf = NightFury.getInstance()
  val iterId = new DatapipeReaderIteratorId(datapipeId, part.index)

  val serverStatusMap = new util.HashMap[NetworkHostPort, ServerStatus]
  val activeServerList = new util.LinkedList[ServerStatus]()

  val dataQueue = new LinkedBlockingQueue[Response]()
  val requestInFlight = new AtomicInteger(0)
  val selfHostport = DatapipeClientService.getClientService().getHostport

  var totalResultSize: Long = 0L

  // This call must come after the map, list, queue and counter above, which it fills or uses. It
  // must also come before serverNum, which counts the filled map. The hasFetched initializer below
  // runs after it and resets the flag to false.
  initialize()

  private var hasFetched = false
  private var res: Response = _
  private var finishedNum = 0
  /**
   * Counts distinct host ports, because a location that repeats gets no second entry.
   */
  private val serverNum = serverStatusMap.size()

  val metrics: ArrayBuffer[TimingMetric] = new ArrayBuffer[TimingMetric]

  /**
   * Hands out requests while the in-flight count is under the cap and some server is free. A free
   * server is marked in flight at once, so no server gets two requests. Example: with 3 servers
   * and a cap of 10, only 3 requests go out.
   */
  private def sendRequests() = {
    var nss = getNextServer()
    while (requestInFlight.get() < DatapipeReaderIterator.MaxRequestInFlight && nss != null) {
      requestInFlight.getAndIncrement()
      nss.setInFlight(true)
      val isFirstMessage = nss.isFirstMessage
      val request = part.getRequest(isFirstMessage, nss.hostPort)
      // Only a server's first message, sent before it has a client, carries the reader factory
      // name and resource id; later messages send null for both.
      if (isFirstMessage) {
        nss.sendMsg(
          new NFDatapipeGroupSendRequest(
            selfHostport, readerFactoryName,
            rsId, datapipeId, part.index, request)
            .setTime(createTime, System.currentTimeMillis()))
      } else {
        nss.sendMsg(new NFDatapipeGroupSendRequest(
          selfHostport, null, null, datapipeId, part.index, request)
          .setTime(createTime, System.currentTimeMillis()))
      }
      nss = getNextServer()
    }
  }

  private def initialize() = {
    hasFetched = false
    // The order of this list is the order getNextServer scans servers; repeated locations are
    // skipped, so each host port gets one ServerStatus.
    val locs = NightFury.randomizeInPlace[NetworkHostPort](part.locations)
    for (loc <- locs if !serverStatusMap.containsKey(loc)) {
      val ss = new ServerStatus(loc)
      serverStatusMap.put(loc, ss)
      activeServerList.add(ss)
    }
    DatapipeReaderIterator.registerIterator(iterId, this)
    sendRequests()
  }

  @inline
  def isServerAvaiable(ss: ServerStatus): Boolean = {
    ss.hasMoreData && !ss.getInFlight
  }

  @inline
  private def getNextServer(): ServerStatus = {
    // Returns the first server in list order with data left and no request in flight, or null if
    // there is none. Servers with no data left are removed while scanning; busy servers are kept.
    var result: ServerStatus = null
    val iter = activeServerList.iterator()
    while (iter.hasNext && result == null) {
      val sss = iter.next()
      if (isServerAvaiable(sss)) {
          result = sss
      } else {
        // drop servers that have no more data
        if (!sss.hasMoreData) {
          iter.remove()
        }
      }
    }
    result
  }

  @inline
  private def handleException(t: Throwable): Unit = {
    // Closing first unregisters the iterator and releases server connections; the method never
    // returns normally.
    closeIter()
    throw t
  }

  private[datapipe] def addResponseData(response: Response) = {
    dataQueue.put(response)
  }

  override def hasNext: Boolean = {
    if (closed) {
      false
    } else {
      // Runs until a response is held or every distinct server has reported finished. The queue
      // poll blocks for up to the fetch timeout.
      while (!hasFetched &&
        finishedNum < serverNum) {
        val s = System.currentTimeMillis()
        val r = dataQueue.poll(RealDataFetchTimeout, TimeUnit.MILLISECONDS)
        if (r == null) {
          if (DatapipeReaderIterator.IgnoreTimeoutException) {
            // With the ignore flag set, a timeout ends iteration as if all servers finished, so
            // hasNext closes the iterator and returns false.
            finishedNum = serverNum
          }
          else {
            handleException(new RuntimeException(
              "Iterator-%s timeout when read data from remote server, server status {%s}"
                .format(iterId, serverStatusMap.map(_._2).mkString(","))))
          }
        } else {
          r.tm.markTime(TimingModel.RESPONSE_CONSUMED)
          val ss = serverStatusMap.get(r.from)
          if (ss == null) {
            handleException(new RuntimeException(
              "Can't match server name %s from message".format(r.from)))
          }
          else {
            ss.setInFlight(false)
            requestInFlight.decrementAndGet()
            // Delay runs from the last send to this server until the response was received; with
            // the default 15 ms, a 20 ms gap logs a warning.
            if (r.receivedTime - ss.getLastRequestSendTime >
              DatapipeReaderIterator.MessageDelayWarnMS) {
              log.warn(("[NightFury] <%s> too slow response from server {%s}, message length %s," +
                " cost %d ms, elapse from iter created %d ms")
                .format(iterId, ss.hostPort, r.size,
                  r.receivedTime - ss.getLastRequestSendTime, System.currentTimeMillis() - createTime))
            }
            if (r.hasFinished) {
              // A server is counted as finished once: close clears hasData, so a second finished
              // response from it adds nothing.
              if (ss.hasMoreData) {
                finishedNum += 1
              }
              ss.close()
            }
          }
          if (r.hasError) {
            handleException(r.t)
          } else if (r != null) {
            hasFetched = true
            res = r
          }
        }
      }
      // No response and the loop exited, so every server finished; close now to release resources.
      if (!hasFetched) {
        closeIter()
      }
      hasFetched
    }
  }

  /**
   * Needs hasNext to have returned true first, since res holds the response it fetched; calling
   * next twice without hasNext returns the same response again.
   */
  override def next(): Array[Byte] = {
    assert(!closed, "cannot call next after closeIter")
    // Servers freed by the held response are asked for more data before the caller consumes this
    // one, so fetching overlaps consumption.
    sendRequests()
    hasFetched = false
    metrics += res.tm
    res.deSerByteBuf()
    res.response
  }

  def close(): Unit = {
    closeIter()
  }

  /**
   * Sends a request with a null payload to each server still listed, then closes it, which sends a
   * destroy message and drops its client.
   */
  private def sendCloseRequests() = {
    val iter = activeServerList.iterator()
    for (server <- scala.collection.JavaConversions.asScalaIterator(iter)) {
      server.sendMsg(new NFDatapipeGroupSendRequest(selfHostport, null, null, datapipeId, part.index, null)
        .setTime(createTime, System.currentTimeMillis()))
      server.close()
    }
  }

  def closeIter(): Unit = {
    val closeTime = System.currentTimeMillis()
    // This check sits outside the closed guard, so every call logs when the iterator has lived
    // over 500 ms, even after it is closed.
    if (closeTime - createTime > 500) {
      log.warn( s"""[NightFury] slow iterator ${iterId}, size ${totalResultSize}, all span ${closeTime - createTime} ms, ${metrics.mkString(",")}""")
    }
    if (!closed) {
      val closeTime = System.currentTimeMillis()
      // Only on the first close: over 100 ms logs an error with the metrics, and 51 to 100 ms logs
      // a warning with the span.
      if (closeTime - createTime > 50) {
        if (closeTime - createTime > 100) {
          log.error( s"""[NightFury] slow iterator ${iterId}, ${metrics.mkString(",")}""")
        } else {
          log.warn( s"""[NightFury] slow iterator ${iterId}, all span ${closeTime - createTime} ms.""")
        }
      }
      closed = true
      DatapipeReaderIterator.unregisterIterator(iterId)
      // notice server to release resources.
      sendCloseRequests()
      dc.iteratorFinish(this)
    }
  }

  /**
   * Tracks one server's connection, in-flight flag and send timing. The client is created lazily
   * by sendMsg and dropped by close, and both hold the instance lock.
   */
  case class ServerStatus(val hostPort: NetworkHostPort) {
    @volatile var hasData: Boolean = true
    @volatile var inFlight: Boolean = false
    @volatile var requestSendTime: Long = -1
    @volatile var minResponseDelay = Long.MaxValue
    @volatile var maxResponseDelay = -1L
    @volatile var totalResponseDelay = 0L
    @volatile var requestTimes: Int = 0
    private var nettyClient: NettyClient = _

    @inline
    def hasMoreData = hasData

    @inline
    def getInFlight() = inFlight

    private def initNettyClient() = {
      nettyClient =  new NettyClient(hostPort)
    }

    def close() = {
      synchronized {
        hasData = false
        freeServerResource()
      }
    }

    private def freeServerResource() = {
      if (nettyClient != null) {
        nettyClient.sendMsg(new NFDestroyDatapipeGroup(
          DatapipeClientService.getClientService().getHostport, datapipeId))
        nettyClient.close()
        nettyClient = null
      }
    }

    def getLastRequestSendTime = requestSendTime

    override def toString() = {
      "{Server: %s, hasData:%s, inFlight:%s, lastSeenDuration:%sms, nettyClientId:%s, requestTimes:%s}"
        .format(hostPort, hasData, inFlight, if (inFlight) (NightFury.currentTimeMillis - requestSendTime) else 0,
          if (nettyClient == null) -1 else nettyClient.getClientId, requestTimes)
    }

    /**
     * True until the first sendMsg creates the client, and true again after close frees it.
     */
    def isFirstMessage() = (nettyClient == null)

    def sendMsg(msg: NFMessage) = synchronized {
      if (nettyClient == null) {
        initNettyClient()
      }
      requestSendTime = NightFury.currentTimeMillis
      nettyClient.sendMsg(msg)
    }

    def setInFlight(v: Boolean) = {
      if (v) {
        inFlight = true
        flushRequestSendTime()
      } else {
        inFlight = false
      }
    }

    /**
     * The first call only records the time. Later calls record the gap since the previous send;
     * for example, a send at 1000 and a new dispatch at 1040 records 40 ms and updates min, max,
     * total and count.
     */
    def flushRequestSendTime() = {
      if (requestSendTime < 0) {
        requestSendTime = NightFury.currentTimeMillis
      } else {
        val responseTime = (NightFury.currentTimeMillis - requestSendTime)
        if (responseTime > maxResponseDelay)
          maxResponseDelay = responseTime
        if (responseTime < minResponseDelay)
          minResponseDelay = responseTime

        totalResponseDelay += responseTime
        requestTimes += 1
      }
    }
  }
}

object DatapipeReaderIterator {
  /**
   * Settings are read from system properties once, when the object loads. The defaults are:
   * timeouts throw, a 6000 ms fetch timeout, 10 requests in flight, and a 15 ms delay warning.
   */
  val IgnoreTimeoutException = System.getProperty("ignore.timeout.exception", "false").toBoolean
  val DataFetchTimeout = System.getProperty("nfdp.fetch.timeout", "6000").toInt
  val MaxRequestInFlight = System.getProperty("nfdp.maxrequest.inflight", "10").toInt
  val MessageDelayWarnMS = System.getProperty("nfdp.message.delay.warn.ms", "15").toInt
  /**
   * Concurrent map, so iterators can be registered, looked up and removed from different threads;
   * registering an id again replaces the earlier iterator.
   */
  private val iterManagerMap = new ConcurrentHashMap[DatapipeReaderIteratorId, DatapipeReaderIterator[_]]

  def registerIterator(iterId: DatapipeReaderIteratorId,
                       iter: DatapipeReaderIterator[_]): Unit = {
    iterManagerMap.put(iterId, iter)
  }

  def getIterator(iterId: DatapipeReaderIteratorId): DatapipeReaderIterator[_] = iterManagerMap.get(iterId)

  def unregisterIterator(iterId: DatapipeReaderIteratorId): Unit = iterManagerMap.remove(iterId)
}
