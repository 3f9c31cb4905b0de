/*
 * Streams one reduce partition's shuffle data as a sequence of InputStreams, one per map output,
 * drawing on local shuffle files and on blocks pulled from remote shuffle servers. Network
 * callbacks fill per-map windows in shuffleDataMap and release in-flight slots, sharing
 * bytesInMemory and requestInFlight with the reading thread. hasNext drives the fetch: it sends
 * requests within the in-flight and memory limits, waits on readyDataWindowQueue for enclosed
 * windows, falls back to local data, and tracks finished map ids in mapset. next then wraps the
 * selected source in a stream decoded with the configured codec. The iterator closes itself once
 * every map is marked, or when progress stalls past the fetch timeout.
 */
package io.zennenex.nightfury.service

import java.io.{DataInputStream, ByteArrayInputStream, InputStream}
import java.util
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import io.zennenex.nightfury.file.NFByteBuffer
import io.zennenex.nightfury.io.{CompressCodec, NFByteBufferInputStream}
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury._

import scala.collection.JavaConversions
import scala.util.control.NonFatal

/**
 * The callbacks report, in order, the size of each buffer handed to a reader, the milliseconds
 * between a remote ack and the previous progress mark, and the milliseconds spent building each
 * stream in next. Construction runs initialize, so a failed metadata lookup surfaces as
 * NFGetShuffleInfoException from the constructor.
 */
class ByteBufferBlockIteratorV2(val shuffleId: Int,
                                val reduceId: Int,
                                val stageId: Int,
                                val stageAttemptId: Int,
                                val readBytesCallback: (Int) => Unit,
                                val fetchTimeCallback: (Long) => Unit,
                                val fetchWaitTimeCallBack : Long => Unit)
  extends ShuffleIteratorWithId with Logging {

  import NightFury._
  import ByteBufferBlockIteratorCommon._

  import JavaConversions._

  /**
   * Remote bytes received but not yet released: each ack adds its fetchSize, and the count drops
   * when a remote map is marked finished or a duplicate window is discarded. sendRequest compares
   * it with MaxPrefetchDataMemorySize to throttle prefetching.
   */
  val bytesInMemory = new AtomicLong(0L)
  /**
   * Cumulative and never decremented; it is only logged.
   */
  val totalReceivedBytesFromNetwork = new AtomicLong(0L)

  /**
   * initialize and setCompressCodecId overwrite this default, and next matches on it for every
   * stream it builds.
   */
  private var compressionCodecId: Int = ByteBufferBlockIteratorV2.LZFCompressionCodecId

  /**
   * Allocated only when DetailDebug is on, with one slot per map id; only the first record for
   * each map is kept.
   */
  var debugBlockInfos: Array[ReadBlockInfo] = _

  /**
   * addNFByteBuffer adds a window when its blockEnd part arrives, and hasNext polls from here.
   */
  val readyDataWindowQueue = new LinkedBlockingQueue[ShuffleDataWindow]

  /**
   * Combines this server's host port with a process-wide counter, so each iterator created here
   * gets a distinct id.
   */
  val iterId = new ByteBufferBlockIteratorId(NightFury.getInstance().nfServerHostport, IteratorIdAllocator.incrementAndGet())

  /**
   * Read once at construction; hasNext fails if no progress is seen for longer than this many
   * milliseconds.
   */
  val ShuffleFetchTimeout = NightFury.getInstance().runtimeRemoteFetchDataTimeout.get()

  log.info("[NightFury] Create shuffle %s with timeout %d ms.".format(iterId, ShuffleFetchTimeout))

  val MaxPrefetchDataMemorySize = NightFury.getInstance().MaxMemorySize

  /**
   * Sentinel keys with no host: NoDataShuffleKey means nothing is selected, and
   * LocalDataShuffleKey means the local iterator is next. equals compares negative ids by mapId
   * alone, so the null host is never dereferenced.
   */
  private val NoDataShuffleKey = ShuffleDataMapKey(null, NoData)
  private val LocalDataShuffleKey = ShuffleDataMapKey(null, ReadFromLocalData)

  /**
   * Keyed by server and map id. Windows are created by receiveRemoteDataBlocks and removed when
   * their stream reads blockEnd, when hasNext discards them, or in next. The map is touched by
   * both network and reader threads.
   */
  val shuffleDataMap = new ConcurrentHashMap[ShuffleDataMapKey, ShuffleDataWindow]()
  val shuffleManager = NightFury.getInstance().shuffleManager

  var shuffleServerChooser: ShuffleServerChooser = _
  var mapNum: Int = -1
  var isClosed = false
  var mapset: util.BitSet = _
  val nightFury = NightFury.getInstance()
  /**
   * Counts servers with an outstanding request: sendRequest increments it, and
   * receivedDataFromServer decrements it once per request, guarded by the server's in-flight flag.
   */
  val requestInFlight = new AtomicInteger(0)
  /**
   * Set on the network thread when a block carries a throwable; the next pass of hasNext rethrows
   * it on the reader thread.
   */
  var errorBlock: (NetworkHostPort, NFByteBuffer) = _
  /**
   * The progress mark that the timeout is measured from; it is reset on entry to hasNext, on each
   * remote ack and whenever local data is selected.
   */
  var lastSeenShuffleData: Long = NightFury.currentTimeMillis
  var lastLogMetricsTime: Long = NightFury.currentTimeMillis

  /**
   * With LocalDataShortcut on, this reads locally stored shuffle files for this reduce id;
   * otherwise it is a reader over an empty iterator, so the local branches never find data.
   */
  private val rawDataShuffleReader = if (ByteBufferBlockIteratorCommon.LocalDataShortcut) {
    nightFury.shuffleManager.localShuffleFileManager.getReaderIterator(null, iterId, shuffleId, reduceId)
  } else {
    new ShuffleReader(null, iterId, Iterator(), () => null)
  }

  /**
   * The wrapper currently being served from local data. It stays null until hasNext finds a
   * wrapper with data, and next resets it to null after building a stream over it.
   */
  var localDataIterator: Iterator[NFByteBuffer] = _

  private var shuffleInfo: ShuffleInfo = _

  // Runs during construction, so fields declared below, such as currentCompleteMapKey, are still
  // unset while initialize executes.
  initialize()

  /**
   * The source chosen by hasNext and consumed by next; NoDataShuffleKey tells hasNext it must
   * choose again.
   */
  private var currentCompleteMapKey: ShuffleDataMapKey = NoDataShuffleKey

  /**
   * Replaces the codec chosen from shuffle info; only streams built by later next calls use the
   * new value.
   */
  def setCompressCodecId(value: Int) = compressionCodecId = value

  /**
   * hashCode uses mapId alone, so one map's windows from different servers share a bucket. For
   * real ids equals also compares the host, so the same map fetched from two servers yields two
   * distinct windows.
   */
  case class ShuffleDataMapKey(from: NetworkHostPort, mapId: Int) {
    override def hashCode(): Int = mapId

    override def equals(obj: scala.Any): Boolean = {
      obj match {
        case e: ShuffleDataMapKey =>
          if (mapId >= 0) {
            mapId == e.mapId && from.equals(e.from)
          } else mapId == e.mapId
        case _ => false
      }
    }
  }

  /**
   * The flag check releases the slot only once, even if an ack and an error both arrive for one
   * request.
   */
  private def receivedDataFromServer(sss: ShuffleServerStatus) {
    if (sss.getInFlight()) {
      sss.setInFlight(false)
      requestInFlight.decrementAndGet()
    }
  }

  /**
   * Collects the ordered parts of one map output from one server. getInputStreamOnce nulls
   * dataBuffer, so the parts can be read once and later adds are ignored.
   */
  case class ShuffleDataWindow(from: NetworkHostPort,
                               mapId: Int,
                               ss: ShuffleServerStatus,
                               var dataBuffer: util.ArrayList[NFByteBuffer] = new util.ArrayList[NFByteBuffer](32),
                               emptyIds: Array[Int] = null)  {
    val countDown = new CountDownLatch(0)

    /**
     * Sum of sizes of every buffer passed to addNFByteBuffer, including replaced and dropped ones.
     * It is used to release bytesInMemory and to spot windows that received nothing.
     */
    var receivedBlockSize: Int = 0
    var isBlockEnd = false
    /**
     * Guards the enqueue, so a second blockEnd part cannot queue the same window twice.
     */
    var isEnclosed = false

    /**
     * A window with mapId -1 and no buffers whose emptyIds are only marked finished by hasNext.
     */
    def this(emptyIds: Array[Int]) = this(from = null, -1, null, null, emptyIds)

    private def mapDataWindowReady(): Unit = {
      readyDataWindowQueue.add(this)
    }

    /**
     * Parts must arrive in mapBlockPartId order. A part equal to the current size is appended. A
     * lower id replaces the stored part, which is freed, as a duplicate. A higher id is freed and
     * dropped. The buffer holding blockEnd encloses the window and queues it for the reader, once.
     */
    def addNFByteBuffer(nFByteBuffer: NFByteBuffer) = {
      // Example: with two stored parts, part 2 is appended, part 1 replaces the stored part 1, and
      // part 4 is freed.
      if (dataBuffer != null && nFByteBuffer.mapId >= 0) {
        if (dataBuffer.size() == nFByteBuffer.mapBlockPartId) {
          dataBuffer.add(nFByteBuffer)
        } else if (nFByteBuffer.mapBlockPartId < dataBuffer.size()) {
          dataBuffer(nFByteBuffer.mapBlockPartId).freeMemoryByCallee()
          dataBuffer(nFByteBuffer.mapBlockPartId) = nFByteBuffer
          log.info("[NightFury] Drop duplicated data buffer for mapId:%s, blockPartId:%s".format(nFByteBuffer.mapId, nFByteBuffer.mapBlockPartId))
        } else {
          nFByteBuffer.freeMemoryByCallee()
          log.error("[NightFury] from-%s, mapid-%s, expect %s but %s found".format(from, mapId, dataBuffer.length-1, nFByteBuffer.mapBlockPartId))
        }
        receivedBlockSize += nFByteBuffer.size
        if (nFByteBuffer.blockEnd && !isEnclosed) {
          isBlockEnd = true
          isEnclosed = true
          mapDataWindowReady()
        }
      }
      this
    }

    /**
     * The stream owns the parts from here on; nulling the field makes later addNFByteBuffer calls
     * no-ops.
     */
    def getInputStreamOnce(): NFByteBufferInputStream = {
      val dataBuffer = this.dataBuffer
      this.dataBuffer = null
      new NFByteBufferInputStream(new Iterator[NFByteBuffer] {
        private var i = 0
        private var hasReadBlockEnd = false

        // Iteration ends after the part flagged blockEnd, not at the list size.
        override def hasNext: Boolean = !hasReadBlockEnd

        override def next(): NFByteBuffer = {
          val block = dataBuffer.get(i)
          // Clears each slot as it is read, so the window no longer references consumed buffers.
          dataBuffer.set(i, null)
          i += 1
          if (block.blockEnd) {
            hasReadBlockEnd = true
            // Once the last part is read, the window leaves shuffleDataMap, so close does not free
            // it again.
            removeShuffleDataWindow(ShuffleDataMapKey(from, mapId))
          }
          if (readBytesCallback != null) {
            readBytesCallback(block.size())
          }
          block
        }
      }, true)
    }
  }

  /**
   * Returns null once closed or before initialize sets the chooser, which stops sendRequest; the
   * cleanup callback does nothing.
   */
  private def getNextShuffleServer(): ShuffleServerStatus = {
    def cleanupFunc(sss: ShuffleServerStatus): Unit = {}

    if (isClosed) {
      return null
    }
    if (shuffleServerChooser != null) {
      shuffleServerChooser.getNextShuffleServer(cleanupFunc)
    } else null
  }

  private def removeShuffleDataWindow(mapKey: ShuffleDataMapKey): Unit = {
    shuffleDataMap.remove(mapKey)
  }

  /**
   * At most one request per call, and only while fewer than MaxRequestInFlight are outstanding and
   * either nothing is ready to read or buffered bytes are under the limit. Example: limit 4 with 3
   * in flight and memory full sends nothing if a window is queued, but does send if the queue is
   * empty, so the reader is not starved.
   */
  private def sendRequest(): Unit = {
    if (requestInFlight.get() < nightFury.MaxRequestInFlight &&
      (readyDataWindowQueue.isEmpty || bytesInMemory.get() < MaxPrefetchDataMemorySize)) {
      val sss = getNextShuffleServer()
      if (sss != null) {
        // The counter and flag are set before sending, so a fast reply already finds them set.
        requestInFlight.getAndIncrement()
        sss.setInFlight(true)
        try {
          sss.sendMsg(new NFGetReduceBlockData(nightFury.nfServerHostport, iterId, shuffleId, reduceId))
        }
        catch {
          case e: NFToTargetException =>
          throw new NFGetShuffleDataException(
            e.target,shuffleId, reduceId, null,
            s"get shuffle $shuffleId failed from ${e.target.toReadableString()}", true, e)
          case e: Throwable =>
            val target = sss.hostPort
            throw new NFGetShuffleDataException(
              target, shuffleId, reduceId, null,
              s"get shuffle $shuffleId failed from ${target.toReadableString()}", true, e)
        }
      }
    }
  }

  /**
   * Fetches shuffle metadata. The codec is Snappy for native shuffles and LZF otherwise. mapset
   * starts as a copy of the maps known to have no data, so they count as finished. Maps the local
   * reader reports as skipped are marked finished with size 0 as local data, which leaves
   * bytesInMemory unchanged.
   */
  def initialize(): Unit = {
    registerShuffleIterator(this)
    try {
      shuffleInfo = shuffleManager.getShuffleInfo(shuffleId, Some((stageId, stageAttemptId)), nightFury.nfServerHostport, false)

      compressionCodecId = if (shuffleInfo.isLinacNativeShuffle) {
        ByteBufferBlockIteratorV2.SnappyCompressionCodecId
      } else {
        ByteBufferBlockIteratorV2.LZFCompressionCodecId
      }

      // Cloned so marking finished maps does not change the BitSet held by shuffleInfo.
      mapset = shuffleInfo.noShuffleDataMapIdSet.clone().asInstanceOf[util.BitSet]
      mapNum = shuffleInfo.mapNum
      log.info("[NightFury] Initialize shuffle %s, total map number %s, empty map count %s".format(iterId, mapNum, mapset.cardinality()))
      shuffleServerChooser = new FIFOShuffleServerChooser(shuffleInfo, this)
      if (DetailDebug) {
        debugBlockInfos = new Array[ReadBlockInfo](mapNum)
      }
      val localSkipMapId = rawDataShuffleReader.skipMapId()
      if (localSkipMapId != null) {
        localSkipMapId.foreach(markMapDataFinishedById(_, 0, null, true))
      }
    } catch {
      case e: Throwable =>
        val coord = shuffleManager.getCoordinatorHostPort()
        throw new NFGetShuffleInfoException(coord, shuffleId, reduceId,
          s"reduce $reduceId get shuffle $shuffleId metadata failed, coord $coord", true, e)
    }
  }

  /**
   * Network callback for one request. The ack's fetchSize is counted before parsing, and an EOF in
   * the last entry closes the server. Null entries are skipped. Data entries join the window keyed
   * by sender and mapId, an EOF with a throwable is kept in errorBlock, and a plain EOF closes the
   * server. The in-flight slot is released last.
   */
  override def receiveRemoteDataBlocks(e: NFGetReduceBlockDataAck): Unit = {
    val now = NightFury.currentTimeMillis
    // The gap is measured from the previous ack or the reader's last hasNext call, whichever was
    // later.
    fetchTimeCallback(now - lastSeenShuffleData)
    lastSeenShuffleData = now
    val serverStatus = shuffleServerChooser.getShuffleServerStatus(e.from)
    assert(serverStatus != null)
    bytesInMemory.addAndGet(e.fetchSize)
    totalReceivedBytesFromNetwork.addAndGet(e.fetchSize)
    val isEOF = if (e.fetchResults.length > 0 && e.fetchResults(e.fetchResults.length - 1) != null) {
      e.fetchResults(e.fetchResults.length - 1).isEOF
    } else false
    if (isEOF) {
      serverStatus.close()
    }
    e.fetchResults.indices.foreach { i =>
      val dataBlock = e.fetchResults(i)
      if (dataBlock == null) {
      } else {
        if (!dataBlock.isEOF) {
          val shuffleKey = ShuffleDataMapKey(e.from, dataBlock.mapId)
          var dm = shuffleDataMap.get(shuffleKey)
          if (dm == null) {
            dm = new ShuffleDataWindow(e.from, dataBlock.mapId,
              shuffleServerChooser.getShuffleServerStatus(e.from))
            shuffleDataMap.put(shuffleKey, dm)
          }
          dm.addNFByteBuffer(dataBlock)
        } else if (dataBlock.throwable != null) {
          errorBlock = (e.from, dataBlock)
        } else {
          serverStatus.close()
        }
      }
    }
    receivedDataFromServer(serverStatus)
  }

  /**
   * Only logs and frees the slot so sendRequest may issue another request; no map is marked, so
   * maps still missing are left to the timeout check in hasNext.
   */
  override def receiveRemoteDataError(e: NFErrorMessage): Unit = {
    val serverStatus = shuffleServerChooser.getShuffleServerStatus(e.from)
    assert(serverStatus != null)
    logError(s"Receive remote data error from ${e.from}, message ${e.errorMsg}")
    receivedDataFromServer(serverStatus)
  }

  def dumpServerStatus(): String = "Server status: {%s}".format(shuffleServerChooser.dumpServerStatus())

  private def analyzeTimeoutReason(): Unit = {
    if (ByteBufferBlockIteratorCommon.DetailDebug) {
      log.error("[NightFury] BlockInfo: %s:{%s}".format(iterId, debugBlockInfos.filter(_ != null).mkString(",")))
    }
    log.error("[NightFury] %s:%s".format(iterId, dumpServerStatus()))
  }

  /**
   * Lists map ids not yet in mapset. Fewer than 10 are named in the message, and the id array is
   * attached only when there are fewer than 1000. Example: mapNum 5 with maps 0, 1 and 3 finished
   * gives "mapid: {2,4}.".
   */
  private def missingBlockException(isBigDataWindow: Boolean, isTimeout: Boolean): Nothing = {
    analyzeTimeoutReason()
    val missedMapIds = (0 until mapNum).filter(!mapset.get(_))
    val missed = if (missedMapIds.length < 10) {
      "mapid: {%s}.".format(missedMapIds.mkString(","))
    } else {
      "%s maps.".format(missedMapIds.length)
    }
    val exception = new RuntimeException(
      "Iterator: %s shuffle %d reduce %d fetch remote shuffle data %serror. Miss %s".format(iterId, shuffleId, reduceId,
        if (isBigDataWindow) "in bigdata window " else "", missed))
    val missedMapIdArray = missedMapIds.toArray
    if (missedMapIdArray.length < 1000) {
      throw new NFGetShuffleDataException(null, shuffleId, reduceId, missedMapIdArray,
        "Shuffle data fetch failure", false, exception)
    } else {
      throw new NFGetShuffleDataException(null, shuffleId, reduceId, null, "Shuffle data fetch failure", false, exception)
    }
  }

  @inline
  private def markMapDataFinishedById(mapId: Int, blockSize: Long, host: NetworkHostPort, isLocal: Boolean): Unit = {
    // Setting a bit twice is harmless, so a map reported by several sources is counted once in
    // mapset.
    mapset.set(mapId, true)
    if (!isLocal) {
      bytesInMemory.addAndGet(-blockSize)
    }
    // Keeps only the first record per map when DetailDebug is on.
    if (ByteBufferBlockIteratorCommon.DetailDebug && debugBlockInfos(mapId) == null) {
      debugBlockInfos(mapId) = ReadBlockInfo(mapId, blockSize, host, isLocal)
    }
  }

  @inline
  private def logMetricsIfNeeded(nowTime: Long) = {
    // 15 seconds
    if (nowTime - lastLogMetricsTime > 15000) {
      lastLogMetricsTime = nowTime
      // Warns when any server has had a request in flight for over 5 seconds, otherwise when no
      // data arrived for over 5 seconds, then logs the counters.
      if (shuffleServerChooser.getAllServerStatus.exists(s => s.getInFlight() && (nowTime - s.requestSendTime) > 5000)) {
        log.warn("[NightFury] %s:Too slow shuffle data response, details %s".format(iterId, dumpServerStatus()))
      }
      else if (nowTime - lastSeenShuffleData > 5000) {
        log.warn("[NightFury] %s:Fetch data too slow, details %s".format(iterId, dumpServerStatus()))
      }
      var totalRequestTimes = 0
      for (ss <- shuffleServerChooser.getAllServerStatus) {
        totalRequestTimes += ss.requestTimes
      }
      log.info(("[NightFury] %s: Request times %s, %s bytes in memory, unready shuffle data size %s, ready shuffle data queue size %s, " +
        "received %s bytes, %s request in flight, finished %s maps.")
        .format(iterId, totalRequestTimes, bytesInMemory.get(), shuffleDataMap.size(),
          readyDataWindowQueue.size(), totalReceivedBytesFromNetwork.get(), requestInFlight.get(), mapset.cardinality()))
    }
  }

  /**
   * Returns true once a remote window or the local iterator is selected, and false after every map
   * is marked, closing the iterator first. Each pass finds local data, logs metrics, rethrows
   * network errors, checks the timeout, sends at most one request, then picks a source. Queued
   * remote windows win, local data is used only when the queue is empty, and otherwise it blocks
   * up to 50 ms. Repeated calls without next return the same selection.
   */
  override def hasNext: Boolean = {
    // Resetting the mark here means time the caller spends between calls does not count toward the
    // timeout.
    lastSeenShuffleData = currentTimeMillis

    def hasLocalDataIteratorNext = localDataIterator != null && localDataIterator.hasNext

    while (true) {
      if (currentCompleteMapKey != NoDataShuffleKey || mapset.cardinality() >= mapNum) {
        if (currentCompleteMapKey == NoDataShuffleKey) {
          close()
        }
        // Returns false only after a full mapset, when nothing is selected.
        return currentCompleteMapKey.mapId >= 0 || currentCompleteMapKey == LocalDataShuffleKey
      }
      val nowTime = NightFury.currentTimeMillis

      // Wraps what the local reader's getIterator returns while no wrapper is held and it has
      // data. A wrapper whose hasNext is false is dropped, and any zero-size blockEnd parts it
      // consumed mark their maps finished.
      while (localDataIterator == null && rawDataShuffleReader.getIterator().hasNext) {
        val iter = new PrefetchLocalIterator(rawDataShuffleReader.getIterator())
        if (iter.hasNext) {
          localDataIterator = iter
        }
      }

      logMetricsIfNeeded(nowTime)
      if (errorBlock != null) {
        throw new RuntimeException("Receive error package from %s".format(errorBlock._1), errorBlock._2.throwable)
      }

      // 等待超时了，退出重试
      if (NightFury.currentTimeMillis - lastSeenShuffleData > ShuffleFetchTimeout) {
        close()
        missingBlockException(false, true)
      }

      // Sent before the poll, so a request is outstanding while this thread waits.
      sendRequest()
      var ccKey = NoDataShuffleKey
      var currentShuffleDataWindow: ShuffleDataWindow = null
      if (readyDataWindowQueue.isEmpty) {
        if (hasLocalDataIteratorNext) {
          ccKey = LocalDataShuffleKey
          // Selecting local data counts as progress for the timeout.
          lastSeenShuffleData = nowTime
        } else {
          currentShuffleDataWindow = readyDataWindowQueue.poll(50, TimeUnit.MILLISECONDS)
        }
      } else currentShuffleDataWindow = readyDataWindowQueue.poll(50, TimeUnit.MILLISECONDS)
      if (currentShuffleDataWindow != null) {
        // A window carrying emptyIds only marks those maps finished; nothing is selected, and the
        // loop continues.
        if (currentShuffleDataWindow.emptyIds != null) {
          currentShuffleDataWindow.emptyIds.foreach(mapset.set(_, true))
        } else {
          ccKey = ShuffleDataMapKey(currentShuffleDataWindow.from, currentShuffleDataWindow.mapId)
        }
      }

      // A window that received zero bytes is marked finished and skipped. So is a map already
      // marked finished, for example by local data or another server; its buffers and bytes are
      // released. In both cases the loop keeps waiting.
      if (ccKey.mapId >= 0) {
        val data = currentShuffleDataWindow
        if (data.receivedBlockSize == 0) {
          markMapDataFinishedById(ccKey.mapId, data.receivedBlockSize, data.from, false)
          removeShuffleDataWindow(ccKey)
          ccKey = NoDataShuffleKey
        } else if (mapset.get(ccKey.mapId)) {
          bytesInMemory.addAndGet(-data.receivedBlockSize)
          data.dataBuffer.foreach(_.freeMemoryByCallee())
          removeShuffleDataWindow(ccKey)
          ccKey = NoDataShuffleKey
        }
      }
      // A sentinel here makes the loop run again; a real key or LocalDataShuffleKey ends it at the
      // check above.
      currentCompleteMapKey = ccKey
    }
    false
  }

  /**
   * For a remote window, the map is marked finished and its bytes released before the stream is
   * read, and the window is decoded with the current codec. For local data, the held wrapper
   * becomes the stream and the field is cleared so hasNext looks for the next one. Clearing the
   * selection forces the next hasNext to choose again.
   */
  override def next(): InputStream = {
    // Times only stream construction, not reading the data.
    val fetchWaitTimeStart = System.currentTimeMillis()
    val res = if (currentCompleteMapKey.mapId >= 0) {
      val data = shuffleDataMap.get(currentCompleteMapKey)
      assert(data != null)
      markMapDataFinishedById(currentCompleteMapKey.mapId, data.receivedBlockSize, data.from, false)
      if (data.isBlockEnd) {
        removeShuffleDataWindow(currentCompleteMapKey)
      }
      compressionCodecId match {
        case ByteBufferBlockIteratorV2.NoCompressionCodecId => data.getInputStreamOnce()
        case ByteBufferBlockIteratorV2.LZFCompressionCodecId => CompressCodec.getCodec.compressedInputStream(data.getInputStreamOnce())
        case ByteBufferBlockIteratorV2.SnappyCompressionCodecId => CompressCodec.getSnappyCodec.compressedInputStream(data.getInputStreamOnce())
        case _ => throw new IllegalArgumentException("Unknown compression codec %d".format(compressionCodecId))
      }
    } else {
      (compressionCodecId match {
        case ByteBufferBlockIteratorV2.NoCompressionCodecId => new NFByteBufferInputStream(localDataIterator)
        case ByteBufferBlockIteratorV2.LZFCompressionCodecId => CompressCodec.getCodec.compressedInputStream(new NFByteBufferInputStream(localDataIterator))
        case ByteBufferBlockIteratorV2.SnappyCompressionCodecId => CompressCodec.getSnappyCodec.compressedInputStream(new NFByteBufferInputStream(localDataIterator))
        case _ => throw new IllegalArgumentException("Unknown compression codec %d".format(compressionCodecId))
      }) match {
        // The match only clears the field after the stream is built; the stream keeps its own
        // reference to the wrapper.
        case s => localDataIterator = null; s
      }
    }
    fetchWaitTimeCallBack(System.currentTimeMillis() - fetchWaitTimeStart)
    currentCompleteMapKey = NoDataShuffleKey
    res
  }

  /**
   * Reports the smallest and largest response delays with their hosts, and the average as total
   * delay over total request count. Example: a total delay of 300 ms over 3 requests averages
   * 100.0. With no requests, the average is 0.0 / 0, which is NaN.
   */
  @inline
  def fetchMetrics(): String = {
    val sb = new StringBuffer()
    var minLa: Long = Long.MaxValue
    var minHost: NetworkHostPort = null
    var maxLa: Long = Long.MinValue
    var maxHost: NetworkHostPort = null
    var totalLa: Long = 0
    var totalRequestTimes: Int = 0
    shuffleServerChooser.getAllServerStatus.foreach(ss => {
      if (minLa > ss.minResponseDelay) {
        minLa = ss.minResponseDelay
        minHost = ss.hostPort
      }
      if (maxLa < ss.maxResponseDelay) {
        maxLa = ss.maxResponseDelay
        maxHost = ss.hostPort
      }
      totalLa += ss.totalResponseDelay
      totalRequestTimes += ss.requestTimes
    })
    sb.append("latency(min %sms[%s], max %sms[%s], avg %sms)".format(minLa, minHost, maxLa, maxHost, totalLa.toDouble / totalRequestTimes))
    sb.toString
  }

  /**
   * Runs once, guarded by isClosed. It releases the local reader, the resources of each server
   * listed in shuffleInfo, and buffers still held by windows. Non-fatal errors are only logged. It
   * then unregisters and logs fetch metrics. Because isClosed is set, getNextShuffleServer returns
   * null afterwards.
   */
  private def close(): Unit = {
    if (!isClosed) {
      isClosed = true
      val iter = shuffleInfo.servers.iterator()
      try {
        rawDataShuffleReader.close()
        NightFury.getInstance().shuffleManager.localShuffleFileManager.closeReaderIterator(iterId)
        NightFury.getInstance().shuffleManager.localShuffleFileManager.removeClosedReaderIterator(iterId)
        while (iter.hasNext) {
          val ss = shuffleServerChooser.getShuffleServerStatus(iter.next())
          if (ss != null) {
            ss.freeServerResource()
          }
        }
        shuffleDataMap.foreach(a =>
          a._2.dataBuffer.iterator().foreach(e =>
            if (e != null) e.freeMemoryByCallee()
          )
        )
      } catch {
        case NonFatal(e) =>
          logWarning(s"Found error during shuffle iterator close", e)
      }
      unregisterShuffleIterator(this)
      log.info("[NightFury] Close %s. [Remote fetch metrics : %s]".format(iterId, fetchMetrics()))
      // A count below mapNum means some maps were never delivered; the stack trace shows who
      // closed the iterator.
      if (mapset.cardinality() != mapNum) {
        log.error("%s may lost data! MapNum: %s, MapSet: %s, callstack: %s".format(iterId, mapNum, mapset.cardinality(), new Throwable().getStackTraceString))
      }
      if (DetailDebug) {
      }
    }
  }

  /**
   * Swallows any Throwable from close, so teardown always reaches the chooser reset.
   */
  def clearAfterAll(): Unit = {
    try {
      close()
    } catch {
      case e: Throwable =>
        logError("FatalError happened when close ByteBufferBlockIteratorV2: ", e)
    }
    shuffleServerChooser = null
  }

  override def getBlockIteratorId(): ByteBufferBlockIteratorId = iterId

  /**
   * Holds one non-empty part ahead of the reader. Zero-size parts are consumed inside hasNext: one
   * carrying a throwable is rethrown, and a blockEnd one marks its map finished. The wrapper stops
   * pulling after the first non-empty part flagged blockEnd. receivedBlockSize accumulates across
   * every part this wrapper served.
   */
  class PrefetchLocalIterator(localDataIterator: Iterator[NFByteBuffer]) extends Iterator[NFByteBuffer] {
    var prefetch: NFByteBuffer = _
    private var isFinish: Boolean = false
    private var receivedBlockSize: Long = 0

    override def hasNext: Boolean = {
      while(!isFinish && localDataIterator.hasNext && prefetch == null) {
        val res = localDataIterator.next()
        if (res.size() == 0) {
          if (res.throwable != null) {
            log.error("[NightFury] Error happend in read localdata", res.throwable)
            throw res.throwable
          } else {
            if (res.mapId >= 0) {
              if (res.blockEnd) {
                markMapDataFinishedById(res.mapId, receivedBlockSize, null, true)
              } else {
                // A zero-size part with a real map id and no blockEnd raises an AssertionError
                // when assertions are enabled.
                assert(false, "Unknown why the block size was 0 bytes")
              }
            }
          }
        } else {
          prefetch = res
          receivedBlockSize += prefetch.size()
          if (res.blockEnd) {
            isFinish = true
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
      // Handing out the blockEnd part marks its map finished as local data, leaving bytesInMemory
      // unchanged. next relies on a preceding hasNext that returned true, since prefetch must be
      // set.
      if (res.blockEnd) markMapDataFinishedById(res.mapId, receivedBlockSize, null, true)
      readBytesCallback(prefetch.size())
      prefetch = null
      res
    }
  }
}

object ByteBufferBlockIteratorV2 {

  /**
   * Codec ids matched by next; any other value makes next throw IllegalArgumentException.
   */
  val NoCompressionCodecId = 0
  val LZFCompressionCodecId = 1
  val SnappyCompressionCodecId = 2

  /**
   * Standalone dump of a fixed byte array in a record layout. Each record is an int key length,
   * the skipped key bytes, an int value length, then the column fields read by readColumn. The
   * loop has no exit and ends when a read passes the array's end and DataInputStream throws
   * EOFException.
   */
  def main(args: Array[String]) {
    val bytes = Array[Byte](0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 69, 118, 101, 114, 32, 97, 112, 112, 114, 111, 112, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 117, 0, 0, 0, 0, 0, 0, 0, 0, 0, 98, 84, 104, 105, 110, 103, 115, 32, 116, 97, 107, 101, 32, 110, 101, 119, 108, 121, 32, 115, 99, 105, 101, 110, 116, 105, 115, 116, 115, 46, 32, 77, 117, 99, 104, 32, 101, 110, 103, 108, 105, 115, 104, 32, 115, 116, 97, 116, 101, 115, 32, 110, 101, 101, 100, 32, 101, 99, 111, 110, 111, 109, 105, 99, 32, 102, 101, 97, 116, 117, 114, 101, 115, 46, 32, 66, 111, 116, 104, 32, 106, 97, 112, 97, 110, 101, 115, 101, 32, 102, 114, 105, 101, 110, 100, 115, 32, 109, 117, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, 83, 111, 109, 101, 116, 105, 109, 101, 115, 32, 114, 101, 108, 117, 99, 116, 97, 110, 116, 32, 99, 105, 114, 99, 117, 109, 115, 116, 97, 110, 99, 101, 115, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 77, 65, 114, 109, 101, 100, 32, 114, 111, 108, 101, 115, 32, 104, 101, 108, 112, 32, 111, 110, 108, 121, 44, 32, 103, 101, 111, 103, 114, 97, 112, 104, 105, 99, 97, 108, 32, 115, 97, 108, 101, 115, 46, 32, 67, 111, 108, 100, 44, 32, 110, 97, 114, 114, 111, 119, 32, 112, 108, 97, 121, 101, 114, 115, 32, 109, 97, 116, 99, 104, 32, 115, 107, 105, 108, 108, 115, 46, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 113, 0, 0, 0, 0, 0, 0, 0, 0, 0, 94, 71, 114, 101, 97, 116, 44, 32, 116, 114, 101, 109, 101, 110, 100, 111, 117, 115, 32, 115, 101, 110, 116, 101, 110, 99, 101, 115, 32, 97, 100, 100, 32, 110, 111, 119, 32, 100, 111, 103, 115, 46, 32, 65, 108, 115, 111, 32, 117, 110, 99, 101, 114, 116, 97, 105, 110, 32, 115, 111, 108, 105, 99, 105, 116, 111, 114, 115, 32, 100, 101, 116, 97, 105, 108, 32, 116, 114, 117, 101, 44, 32, 97, 98, 108, 101, 32, 119, 111, 109, 101, 110, 46, 32, 69, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 88, 0, 0, 0, 0, 0, 0, 0, 0, 0, 69, 83, 116, 117, 100, 101, 110, 116, 115, 32, 115, 104, 111, 117, 108, 100, 32, 116, 114, 121, 32, 104, 111, 119, 101, 118, 101, 114, 32, 112, 101, 114, 115, 111, 110, 115, 46, 32, 65, 108, 109, 111, 115, 116, 32, 104, 97, 110, 100, 115, 111, 109, 101, 32, 99, 104, 105, 108, 100, 114, 101, 110, 32, 99, 111, 117, 108, 100, 32, 103, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 33, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 74, 117, 115, 116, 32, 116, 111, 112, 32, 116, 104, 105, 110, 103, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, -84, 0, 0, 0, 0, 0, 0, 0, 0, 0, -103, 67, 117, 108, 116, 117, 114, 97, 108, 44, 32, 108, 97, 116, 101, 32, 109, 101, 109, 98, 101, 114, 115, 32, 104, 101, 108, 112, 32, 116, 104, 101, 114, 101, 32, 103, 114, 101, 97, 116, 32, 100, 97, 121, 115, 46, 32, 82, 105, 99, 104, 32, 115, 116, 97, 116, 101, 115, 32, 101, 120, 112, 114, 101, 115, 115, 32, 99, 97, 114, 101, 108, 101, 115, 115, 108, 121, 32, 97, 108, 115, 111, 32, 115, 105, 109, 112, 108, 101, 32, 109, 101, 110, 46, 32, 84, 104, 105, 99, 107, 32, 112, 97, 115, 116, 32, 119, 111, 114, 108, 100, 115, 32, 101, 120, 105, 115, 116, 32, 115, 105, 110, 99, 101, 32, 99, 97, 109, 101, 114, 97, 115, 46, 32, 65, 98, 108, 101, 32, 102, 97, 116, 104, 101, 114, 115, 32, 115, 104, 111, 117, 108, 100, 32, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 92)
    val dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes))
    def readColumn(): Unit = {
      // After skipping 5 bytes, a flag byte of 0 means an int-length UTF-8 string follows, and a
      // second flag byte of 0 means a long follows. Both are printed on one line.
      dataInputStream.skipBytes(5)
      if (dataInputStream.readByte() == 0) {
        val len = dataInputStream.readInt()
        val b = new Array[Byte](len)
        dataInputStream.readFully(b)
        print(new String(b, "utf-8"))
      }
      print(' ')
      if (dataInputStream.readByte() == 0) {
        print(dataInputStream.readLong())
      }
      println()
    }
    def readNext(): Unit = {
      val keyLen = dataInputStream.readInt()
      println("KeyLen " + keyLen)
      dataInputStream.skipBytes(keyLen)
      val valueLen = dataInputStream.readInt()
      println("ValueLen " + valueLen)
      readColumn()
    }
    while (true) {
      readNext()
    }
  }
}
