/*
 * Reads one reduce partition of a shuffle as a series of InputStreams, one per map, mixing blocks
 * fetched from remote shuffle servers with blocks from a local reader. Server replies enter
 * through receiveRemoteDataBlocks, which queues them on shuffleDataBus and may at once ask the
 * same server for more. Inside hasNext, the reader thread drains that bus with dispatchResponse
 * into per-map ShuffleDataWindow objects kept in shuffleDataMap. A window is put on
 * readyDataWindowQueue when its last part arrives, or earlier in big-window mode; hasNext picks
 * such a window or local data, and next wraps it as a stream, through the codec's
 * compressedInputStream when useCompression is set. The mapset bitset records finished maps; once
 * all mapNum bits are set, hasNext closes the iterator and returns false.
 */
package io.zennenex.nightfury.service

import java.io.InputStream
import java.util
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import io.zennenex.nightfury.io._
import io.zennenex.nightfury.{NightFury, ShuffleInfo, ShuffleReader}
import io.zennenex.nightfury.file.NFByteBuffer
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.ByteBufferBlockIteratorCommon._

import scala.collection.JavaConversions._

import scala.concurrent.ExecutionContext.Implicits.global

class ByteBufferBlockIterator(val shuffleId: Int,
                              val reduceId: Int,
                              val readBytesCallback:(Int) => Unit) extends ShuffleIteratorWithId with Logging {

  /**
   * No callback is given, so next() in the window streams skips the per-block byte report.
   */
  def this(shuffleId: Int,reduceId: Int) = this(shuffleId, reduceId, null)

  def this(shuffleId: Int,reduceId: Int, compression: Boolean) = {
    // The primary constructor runs the whole class body first, including the field default true
    // and initialize(), so this assignment is what overrides the default.
    this(shuffleId, reduceId)
    useCompression = compression
  }

  /**
   * Collects the parts of one map's data, in part order, from the server that sent them. Being an
   * inner class, it queues itself on the outer readyDataWindowQueue and reads the outer big-window
   * limits.
   */
  case class ShuffleDataWindow(from: NetworkHostPort, mapId: Int, ss: ShuffleServerStatus,
                               var dataBuffer: util.ArrayList[NFByteBuffer] =
                                 new util.ArrayList[NFByteBuffer](),
                               emptyIds: Array[Int] = null) {

    /**
     * Marker window for maps known to be empty: mapId is -1 and there is no buffer list, and
     * hasNext only sets the bits in emptyIds for it.
     */
    def this(emptyIds: Array[Int]) = this(null, -1, null, null, emptyIds)

    val countDown = new CountDownLatch(0)
    /**
     * Sum of the byte sizes of accepted parts; duplicates dropped in addNFByteBuffer are not
     * counted. hasNext skips a window whose sum is 0.
     */
    var receivedBlockSize = 0
    var isBlockEnd = false
    /**
     * Guards the queueing so a window reaches readyDataWindowQueue at most once, whether it was
     * closed early by the big-window limits or later by its blockEnd part.
     */
    var isEnclosed = false
    @volatile var isRequestInFlight = false

    // hide method
    private def mapDataWindowReady() {
      readyDataWindowQueue.add(this)
    }

    def addNFByteBuffer(nFByteBuffer: NFByteBuffer): ShuffleDataWindow = {
      if (nFByteBuffer.mapId >= 0) {
        // Parts of a map must arrive in mapBlockPartId order. An id equal to the list size is the
        // next expected part, and a lower id is a duplicate that gets dropped (freed, not counted).
        // A higher id trips the assert.
        if (dataBuffer.size() == nFByteBuffer.mapBlockPartId) {
          dataBuffer.add(nFByteBuffer)
        } else if (nFByteBuffer.mapBlockPartId < dataBuffer.size()) {
          log.info("Drop duplicated data buffer for mapId:%s, blockPartId:%s"
            .format(nFByteBuffer.mapId, nFByteBuffer.mapBlockPartId))
          nFByteBuffer.freeMemoryByCallee()
          return this
        } else {
          assert(dataBuffer.size() - 1 == nFByteBuffer.mapBlockPartId,
            "expect %s but %s found, list in shuffle buffer :[%s]"
              .format(dataBuffer.length - 1, nFByteBuffer.mapBlockPartId, dataBuffer.mkString(",")))
        }
        receivedBlockSize += nFByteBuffer.size
        // A blockEnd part completes the map, so the window is queued for the reader, unless it
        // was queued already.
        if (nFByteBuffer.blockEnd) {
          isBlockEnd = true
          if (!isEnclosed) {
            isEnclosed = true
            mapDataWindowReady()
          }
        }
        // Big-window mode hands a map to the reader before it is complete. For example, with a
        // count limit of 8, the eighth part queues the window, and later parts keep being appended
        // to the same list while it is read.
        if (NFBigDataWindow && !isEnclosed && (dataBuffer.size() >= NFRemoteFetchBlockMax
          || receivedBlockSize >= NFRemoteFetchBlockMaxSize)) {
          isEnclosed = true
          mapDataWindowReady()
        }
      }
      this
    }

    def getInputStreamOnce(): NFByteBufferInputStream = {
      val buffers = dataBuffer
      // The stream keeps its own reference to the list, so the window cannot be turned into a
      // second stream over the same buffers. An open window keeps the list, as its later parts
      // are still added to it.
      if (isBlockEnd) {
        dataBuffer = null // avoid iterator in two times
      }

      // Parts are handed out one at a time; the stream ends after the part flagged blockEnd.
      new NFByteBufferInputStream(new Iterator[NFByteBuffer] {
        private val isOpenedWindow = !isBlockEnd
        private var i = 0

        if (isOpenedWindow) {
          log.info("[NightFury] Iterator-%s start bigwindow mode".format(iterId))
          // Recorded so that receiveRemoteDataBlocks sends follow-up requests only to this
          // window's server while the window is being read; hasNext clears it on each pass.
          openedShuffleWindow = ShuffleDataWindow.this
        }

        private var hasReadBlockEnd = false
        override def hasNext: Boolean = {
          !hasReadBlockEnd
        }

        override def next(): NFByteBuffer = {
          if (isOpenedWindow) {
            // window is still open, wait until the next block arrives
            while (i >= buffers.size()) {
              // Runs on the reader thread and pulls newly arrived blocks into this same window
              // through shuffleDataMap. That works because next() leaves an unfinished window in
              // the map. The 1 ms sleep keeps the wait from spinning.
              dispatchResponse()
              Thread.sleep(1)
            }
          }
          val block = buffers.get(i)
          // Drops the list's reference to a part once it has been handed out, so read parts are
          // not held by the window.
          buffers.set(i, null)
          i += 1

          if (block.blockEnd) {
            hasReadBlockEnd = true
            // The last part has been read, so the map entry goes away; any later duplicate block
            // for this mapId would start a new window.
            removeShuffleDataWindowWhenFinish(mapId)
          }
          if (readBytesCallback != null) {
            readBytesCallback(block.size())
          }
          block
        }
      }, true)
    }
  }

  /** ===================================================
    * declaration here is to make sure following variable initialized before initialize
    */
  val totalReceivedBytesFromNetwork = new AtomicLong(0)

  var useCompression: Boolean = true

  // data windows ready to be read
  val readyDataWindowQueue = new LinkedBlockingDeque[ShuffleDataWindow]

  // window currently read in big window mode
  var openedShuffleWindow: ShuffleDataWindow = null

  /**
   * Pairs this server's host and port with a fresh number from the shared IteratorIdAllocator. It
   * is also the id sent in every NFGetReduceBlockData request.
   */
  val iterId = ByteBufferBlockIteratorId(NightFury.getInstance.nfServerHostport,
    ByteBufferBlockIteratorCommon.IteratorIdAllocator.incrementAndGet())
  log.info("[NightFury] Create shuffle %s".format(iterId.toString))

  /**
   * The settings below are read once, when the iterator is built.
   */
  val ShuffleFetchTimeout = NightFury.getInstance.RemoteFetchDataTimeout
  val NFRemoteFetchBlockMin = NightFury.getInstance.nfRemoteFetchBlockMin
  val NFRemoteFetchBlockMax = NightFury.getInstance.nfRemoteFetchBlockMax
  val NFRemoteFetchBlockMaxSize = NightFury.getInstance.nfRemoteFetchBlockMaxSize
  val NFBigDataWindow = NightFury.getInstance.nfRemoteFetchBigDataWindow
  val NFDebugMessage = NightFury.getInstance.runtimeDebugMessage.get()

  // use to transfer result, may contain result for different mapId
  val shuffleDataBus = new LinkedBlockingDeque[ByteBufferBlockFetchResult](1024)
  /**
   * Only windows with data are kept here; hasNext, next() and the window stream remove entries
   * once a map is done.
   */
  val shuffleDataMap = new ConcurrentHashMap[Int, ShuffleDataWindow]() // mapId -> data window
  val shuffleManager = NightFury.getInstance.shuffleManager

  // for debug and test only
  var debugBlockInfos: Array[ReadBlockInfo] = null

  var shuffleServerChooser: ShuffleServerChooser = null

  /**
   * Stays -1 until initialize() reads the map count from the shuffle info.
   */
  var mapNum = -1
  var mapset: util.BitSet = null

  var isClosed = false
  val nightFury = NightFury.getInstance
  // request flow control
  val requestInFlight = new AtomicInteger(0)

  // notify exception happens in netty
  var errorException: Throwable = null
  var lastSeenShuffleData = NightFury.currentTimeMillis
  var lastLogMetricsTime = NightFury.currentTimeMillis
  /**
   * Built during construction, before initialize() runs, because initialize asks it for skipMapId.
   */
  private val rawDataShuffleReader = {
    if (LocalDataShortcut) {
      // support local read if shuffle write done local
      nightFury.shuffleManager.localShuffleFileManager.getReaderIterator(null,
        iterId,
        shuffleId,
        reduceId)
    } else {
      // otherwise create a dummy shuffleReader
      new ShuffleReader(null, iterId, Iterator(), () => null)
    }
  }
  /**
   * Holds the stream source for the current local map; next() hands it out and resets it to null,
   * so hasNext builds a new PrefetchLocalIterator for the following local map.
   */
  var localDataIterator: Iterator[NFByteBuffer] = null

  private var shuffleInfo: ShuffleInfo = _

  // construct
  initialize()

  /**
   * Runs from the constructor, so it can only use fields declared above the initialize() call. It
   * registers the iterator, which close() undoes with unregisterShuffleIterator.
   */
  def initialize(): Unit = {
    registerShuffleIterator(this)
    if(NFDebugMessage){
      logInfo(s"Try get shuffle info for $shuffleId")
    }
    shuffleInfo = shuffleManager.getShuffleInfo(shuffleId, None, null, false)
    // Starts from a copy of the no-data map set, so maps without shuffle data count as finished
    // from the start, and setting bits later does not change the shuffle info's own set.
    mapset = shuffleInfo.noShuffleDataMapIdSet.clone().asInstanceOf[util.BitSet]
    mapNum = shuffleInfo.mapNum
    log.info("[NightFury] Initialize shuffle %s, total map number %s, empty map count %s".
      format(iterId, mapNum, mapset.cardinality()))
    shuffleServerChooser = new FIFOShuffleServerChooser(shuffleInfo, this)

    if (DetailDebug) {
      debugBlockInfos = new Array[ReadBlockInfo](mapNum)
    }

    // add skip data from local
    val localSkipMapId = rawDataShuffleReader.skipMapId()
    if (localSkipMapId != null) {
      // Map ids reported by the local reader are marked finished with size 0 and no host, so no
      // remote data is waited for on them.
      localSkipMapId.foreach(
        markMapDataFinishedById(_, 0, null, true))
    }
  }

  /**
   * Handles one server reply. EOF is taken only from the last entry of fetchResults, so a reply
   * with a null last entry counts as not EOF, and the array must hold at least one entry.
   */
  def receiveRemoteDataBlocks(e: NFGetReduceBlockDataAck): Unit = {
    lastSeenShuffleData = NightFury.currentTimeMillis
    val serverStatus = shuffleServerChooser.getShuffleServerStatus(e.from)
    assert(serverStatus != null)
    totalReceivedBytesFromNetwork.addAndGet(e.fetchSize)
    val isEOF = if (e.fetchResults(e.fetchResults.length - 1) == null) {
      false
    } else {
      e.fetchResults(e.fetchResults.length - 1).isEOF
    }
    if (isEOF) {
      serverStatus.close()
    }
    // put blocks once the bus holds 1024 results, which holds back the caller until the reader
    // drains it.
    shuffleDataBus.put(ByteBufferBlockFetchResult(e.from, e.fetchResults))
    // Requests are pipelined: while the bus has room, the same server is asked again and its
    // in-flight slot is kept. With capacity 1024, size 600 leaves 424 > 300 and sends again, while
    // size 700 leaves 324, not above 350, and releases the slot.
    if (!isEOF && shuffleDataBus.remainingCapacity() > shuffleDataBus.size() / 2) {
      serverStatus.flushRequestSendTime()
      // while a big window is open, only its own server gets a follow-up request
      if (openedShuffleWindow != null && openedShuffleWindow.from != serverStatus.hostPort) {
        // The server's in-flight slot is released, so sendRequest asks it again once the window
        // is read.
        serverStatus.setInFlight(false)
        requestInFlight.decrementAndGet()
        return
      }
      serverStatus.sendMsg(new NFGetReduceBlockData(nightFury.nfServerHostport, iterId, shuffleId, reduceId))
    } else {
      // EOF or a near-full bus: the slot is released so that sendRequest may choose this server
      // again later.
      serverStatus.setInFlight(false)
      requestInFlight.decrementAndGet()
    }
  }

  private def getNextShuffleServer() = {
    shuffleServerChooser.getNextShuffleServer()
  }

  private def removeShuffleDataWindowWhenFinish(mapId: Int): Unit = {
    // finish read
    shuffleDataMap.remove(mapId)
  }

  /**
   * This runs on the reader thread. It groups fetched blocks into one window per mapId, and an EOF
   * block carrying a throwable is stored in errorException and thrown to the reader.
   */
  @inline
  private def dispatchResponse(): Unit = {
    // poll does not block, so this returns as soon as the bus is empty, and blocks are handled in
    // arrival order.
    while (!shuffleDataBus.isEmpty) {
      val fetchResults = shuffleDataBus.poll()

      val serverStatus = shuffleServerChooser.getShuffleServerStatus(fetchResults.from)
      assert(serverStatus != null)
      assert(fetchResults != null)

      // loop for this result's all blocks
      var i = 0
      while (i < fetchResults.results.length) {
        val dataBlock = fetchResults.results(i)

        if (dataBlock == null) {
          // skip null blocks
        } else if (dataBlock.isEOF) {
          if (dataBlock.throwable == null) {
            serverStatus.close() // close server status
          } else {
            // The error is kept in errorException before the throw, which leaves through
            // sendRequest into hasNext or through a window stream's next.
            errorException = dataBlock.throwable
            throw new RuntimeException("Receive error package from %s".format(fetchResults.from), errorException)
          }
        } else {
          var dm = shuffleDataMap.get(dataBlock.mapId)
          if (dm == null) {
            // The first block of a map creates its window. Blocks for the same mapId from any
            // server then join it, and duplicate parts are dropped by part id.
            dm = new ShuffleDataWindow(fetchResults.from, dataBlock.mapId,
              shuffleServerChooser.getShuffleServerStatus(fetchResults.from))
            shuffleDataMap.put(dataBlock.mapId, dm)
          }

          dm.addNFByteBuffer(dataBlock)
        }

        i += 1
      }
    }
  }

  /**
   * Drains arrived replies first, then sends at most one new request, only while fewer than
   * MaxRequestInFlight requests are out and the bus has the same headroom used in
   * receiveRemoteDataBlocks. A null from the chooser means no server is sent to this time.
   */
  private def sendRequest() = {
    dispatchResponse()
    // flow control
    if (requestInFlight.get() < nightFury.MaxRequestInFlight
      && shuffleDataBus.remainingCapacity() > shuffleDataBus.size() / 2) {
      // get next node to send
      val nss = getNextShuffleServer()
      if (nss != null) {
        requestInFlight.getAndIncrement()
        nss.setInFlight(true)
        if(NFDebugMessage) {
          logInfo(s"Fetch data from server ${nightFury.nfServerHostport} shuffleId $shuffleId iterId ${iterId}")
        }
        nss.sendMsg(new NFGetReduceBlockData(nightFury.nfServerHostport, iterId, shuffleId, reduceId))
      }
    }
  }

  @inline
  private def sleepIfNeeded(): Unit = {
    if (shuffleDataMap.isEmpty && shuffleDataBus.isEmpty && requestInFlight.get() > 0
      && localDataIterator != null && localDataIterator.hasNext) {
    }
  }

  private def dumpServerStatus() = {
    "Server status: {%s}".format(shuffleServerChooser.dumpServerStatus())
  }

  /**
   * Always throws. Missing maps are those whose bits are still clear: with maps 3 and 7 open the
   * message ends "mapid: {3,7}.", and with 12 open it ends "12 maps.".
   */
  private def timeoutException(isBigDataWindow: Boolean) = {
    throw new RuntimeException("Iterator: %s fetch remote shuffle data %stimeout. Miss %s"
      .format(
      iterId,
      if (isBigDataWindow) "in bigdata window " else "",
      {
        val missedMapIds = (0 until mapNum).filter(!mapset.get(_))
        if (missedMapIds.length < 10) {
          "mapid: {%s}.".format(missedMapIds.mkString(","))
        } else {
          "%s maps.".format(missedMapIds.length)
        }
      }))
  }

  @inline
  private def markMapDataFinishedById(mapId: Int,
                                      blockSize: Long,
                                      host: NetworkHostPort,
                                      isLocal: Boolean): Unit = {
    // Setting a bit twice is harmless, and in DetailDebug mode only the first record for a map is
    // kept.
    mapset.set(mapId, true)
    if (DetailDebug && debugBlockInfos(mapId) == null) {
      debugBlockInfos(mapId) = new ReadBlockInfo(
        mapId,
        blockSize,
        host,
        isLocal)
    }
  }

  /**
   * Declared after the initialize() call, so it gets its value only once initialize() has
   * finished; initialize must not read it. It holds either a map id ready for next(),
   * ReadFromLocalData or NoData.
   */
  var currentCompleteMapId: Int = NoData

  override def hasNext: Boolean = {
    // Resetting here makes the fetch timeout count from this call, not from the last data seen
    // before the caller paused.
    lastSeenShuffleData = NightFury.currentTimeMillis
    while (currentCompleteMapId == NoData && mapset.cardinality() < mapNum) {
      val nowTime = NightFury.currentTimeMillis
      // Keeps opening local iterators until one has a non-empty part or the raw reader runs out;
      // empty local maps are marked finished along the way.
      while (localDataIterator == null && rawDataShuffleReader.getIterator.hasNext) {
        val iter = new PrefetchLocalIterator(rawDataShuffleReader.getIterator)
        if (iter.hasNext) {
          localDataIterator = iter
        }
      }
      openedShuffleWindow = null

      // report runtime metrics
      if (nowTime - lastLogMetricsTime > 15 * 1000) {
        lastLogMetricsTime = nowTime
        if (shuffleServerChooser.getAllServerStatus().exists(s => s.getInFlight() && nowTime - s.requestSendTime > 5 * 1000)) {
          log.warn("[NightFury] Too slow shuffle data response, details %s"
            .format(dumpServerStatus))
        } else if (nowTime - lastSeenShuffleData > 5 * 1000) {
          log.warn("[NightFury] Fetch data too slow, details %s"
            .format(dumpServerStatus))
        }

        var totalRequestTimes = 0
        shuffleServerChooser.getAllServerStatus().foreach(
          ss => totalRequestTimes += ss.requestTimes)
        log.info("[NightFury] %s: Request times %s, received %s bytes, %s request in flight, finished %s maps."
          .format(iterId,
            totalRequestTimes,
            totalReceivedBytesFromNetwork.get(),
            requestInFlight.get(),
            mapset.cardinality()))
      }

      // timeout check
      if (NightFury.currentTimeMillis - lastSeenShuffleData > ShuffleFetchTimeout) {
        timeoutException(false)
      }

      sendRequest() // send reducer fetch request

      var ccid = NoData
      var currentShuffleDataWindow: ShuffleDataWindow = null
      // check for data arrive
      if (readyDataWindowQueue.isEmpty) {
        if (localDataIterator != null && localDataIterator.hasNext) {

          lastSeenShuffleData = nowTime
          ccid = ByteBufferBlockIteratorCommon.ReadFromLocalData

        } else {
          currentShuffleDataWindow = readyDataWindowQueue.poll(50, TimeUnit.MILLISECONDS)
        }
      } else {
        currentShuffleDataWindow = readyDataWindowQueue.poll(50, TimeUnit.MILLISECONDS)
      }

      if (currentShuffleDataWindow != null) {
        // if all emtpyids
        if (currentShuffleDataWindow.emptyIds != null) {
          // empty map
          currentShuffleDataWindow.emptyIds.foreach(
            i => mapset.set(i, true))
        } else {
          // this must be the complete one
          ccid = currentShuffleDataWindow.mapId
        }
      }

      // when you can read a window that the receivedBlockSize is 0.You can just skip it and continue
      if (ccid >= 0) {
        val data = currentShuffleDataWindow
        // A window queued with zero bytes, such as a lone empty blockEnd part, is marked finished
        // and removed here instead of being returned.
        if (data.receivedBlockSize == 0) {
          markMapDataFinishedById(ccid, data.receivedBlockSize, data.from, false)
          removeShuffleDataWindowWhenFinish(ccid)
          ccid = ByteBufferBlockIteratorCommon.NoData
        }
      }
      currentCompleteMapId = ccid
    } // end loop

    // Reaching here with NoData means every map bit is set, so server resources are released
    // before returning false.
    if (currentCompleteMapId == NoData) {
      close()
    }

    currentCompleteMapId >= 0 || currentCompleteMapId == ByteBufferBlockIteratorCommon.ReadFromLocalData
  }

  /**
   * Must follow a true hasNext, as it consumes the choice that hasNext stored.
   */
  override def next(): InputStream = {
    val res = if (currentCompleteMapId >= 0) {
      val data = shuffleDataMap.get(currentCompleteMapId)
      assert(data != null)
      // The map counts as finished once its stream is handed out, even for an open big window
      // whose later parts are still on the way.
      markMapDataFinishedById(currentCompleteMapId, data.receivedBlockSize, data.from, false)
      // An open big window stays in shuffleDataMap so that dispatchResponse keeps adding its later
      // parts; its stream removes it after the blockEnd part.
      if (data.isBlockEnd) {
        removeShuffleDataWindowWhenFinish(currentCompleteMapId)
      }
      if (useCompression) {
        CompressCodec.getCodec.compressedInputStream(data.getInputStreamOnce())
      } else {
        data.getInputStreamOnce()
      }
    } else {
      // data from local iterator
      val res = if (useCompression) {
        CompressCodec.getCodec.compressedInputStream(
          new NFByteBufferInputStream(localDataIterator))
      } else {
        new NFByteBufferInputStream(localDataIterator)
      }
      localDataIterator = null
      res
    }
    currentCompleteMapId = NoData // consume complete data for current
    res
  }

  @inline
  def fetchMetrics(): String = {
    val sb = new StringBuffer()
    // latency
    var minLa = Long.MaxValue
    var minHost: NetworkHostPort = null
    var maxLa = Long.MinValue
    var maxHost: NetworkHostPort = null
    var totalLa = 0L
    var totalRequestTimes = 0
    shuffleServerChooser.getAllServerStatus().foreach(s => {
      if (minLa > s.minResponseDelay) {
        minLa = s.minResponseDelay
        minHost = s.hostPort
      }
      if (maxLa < s.maxResponseDelay) {
        maxLa = s.maxResponseDelay
        maxHost = s.hostPort
      }
      totalLa += s.totalResponseDelay
      totalRequestTimes += s.requestTimes
    })
    sb.append("latency(min %sms[%s], max %sms[%s], avg %sms)"
      .format(minLa, minHost, maxLa, maxHost, totalLa.toDouble / totalRequestTimes))
    sb.toString
  }

  private def close(): Unit = {
    // Guarded by isClosed, so a repeated hasNext after the end frees server resources and
    // unregisters only once.
    if (!isClosed) {
      isClosed = true
      val iter = shuffleInfo.servers.iterator()
      while (iter.hasNext()) {
        val ss = shuffleServerChooser.getShuffleServerStatus(iter.next())
        if (ss != null) {
          ss.freeServerResource()
        }
      }
      unregisterShuffleIterator(this)
      log.info("[NightFury] %s remote fetch metrics : %s"
        .format(iterId, fetchMetrics()))
      if (DetailDebug) {
        log.trace("[NightFury] Debug message: %s {%s}"
          .format(iterId, debugBlockInfos.mkString(",")))
      }
    }
  }

  override def getBlockIteratorId() = {
    iterId
  }

  /**
   * The constructor argument shadows the outer localDataIterator field, so inside this class that
   * name means the raw local iterator. It yields the non-empty parts of one local map and stops
   * after that map's blockEnd part. Empty maps met on the way are marked finished and skipped.
   */
  class PrefetchLocalIterator(localDataIterator: Iterator[NFByteBuffer]) extends Iterator[NFByteBuffer] {
    var prefetch: NFByteBuffer = null
    private var isFinish = false
    private var receivedBlockSize = 0L

    override def hasNext: Boolean = {
      while (!isFinish && localDataIterator.hasNext && prefetch == null) {
        val res = localDataIterator.next()
        // Zero-size parts are never returned: they either carry an error, which is rethrown, or
        // mark an empty map's end.
        if (res.size == 0) {
          // check empty result's throwable
          if (res.throwable == null) {
            if (res.mapId >= 0 && res.blockEnd) { // this marks an empty map
              markMapDataFinishedById(res.mapId, receivedBlockSize, null, true)
            }
          } else {
            log.error("[NightFury] Error happend in read localdata", res.throwable)
            throw res.throwable
          }
        } else {
          prefetch = res
          receivedBlockSize += prefetch.size()
          // isFinish stops further reads from the raw iterator, so the next map's parts are left
          // for a new PrefetchLocalIterator.
          if (res.blockEnd) {
            isFinish = true // can not continue
          }
        }
      }
      if (prefetch == null) {
        false
      } else {
        true
      }
    }

    override def next(): NFByteBuffer = {
      val res = prefetch
      // The map is marked finished when its last part is handed out, with the byte count summed
      // over all parts this iterator has read.
      if (res.blockEnd) {
        markMapDataFinishedById(res.mapId, receivedBlockSize, null, true)
      }

      prefetch = null
      res
    }
  }

}
