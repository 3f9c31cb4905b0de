/*
 * Counts incoming and outgoing packages and their byte sizes into one of two atomic counter sets,
 * while a timer task swaps the active set on each tick and copies the set just left into a ring of
 * ten snapshots. A running total per metric tracks the sum over that ring by subtracting each
 * overwritten snapshot and adding its replacement. Every tenth tick the task averages those totals
 * over ten ticks and, above a count or size threshold, logs the ring newest first. Constructing
 * the singleton schedules the first task, and each run schedules the next.
 */
package io.zennenex.nightfury.metrics

import java.util.TimerTask
import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.NightFury
import org.apache.log4j.{Level, LogManager}

class NFMetrics {
  /**
   * Ring of per-tick copies; snapshotQueueIndex is the slot written next.
   */
  private val snapshotQueue = new Array[NFMetricsSnpshot](NFMetrics.SnapshotQueueLength)
  private var snapshotQueueIndex: Int = 0

  /**
   * Two counter sets that writers and the timer alternate between, so the index is always 0 or 1.
   */
  private val pieceQueue = new Array[NFMetricsPiece](2)

  /**
   * Volatile so writer threads see the switch made by the timer thread.
   */
  @volatile private var pieceQueueIndex: Int = 0

  // Must stay after snapshotQueue and pieceQueue are assigned, since init fills those arrays.
  init()

  class NFMetricsSnpshot {
    /**
     * Indexed by the MetricsPackage* constants, 0 through 5.
     */
    val metrics = new Array[Long](NFMetrics.MetricsLayer.length)

    def reset() {
      var i = 0
      while (i < metrics.length) {
        metrics(i) = 0
        i += 1
      }
    }

    /**
     * Sizes are divided by 1024 with integer division, so 2047 bytes print as 1KB.
     */
    override def toString(): String = {
      "(In-%s[%sKB,%sms],Out-%s[%sKB,%sms])".format(
        metrics(NFMetrics.MetricsPackageIn),
        metrics(NFMetrics.MetricsPackageInSize) / 1024,
        metrics(NFMetrics.MetricsPackageInLatency),
        metrics(NFMetrics.MetricsPackageOut),
        metrics(NFMetrics.MetricsPackageOutSize) / 1024,
        metrics(NFMetrics.MetricsPackageOutLatency))
    }
  }

  class NFMetricsPiece {
    val metrics = new Array[AtomicLong](NFMetrics.MetricsLayer.length)

    {
      var i = 0
      while (i < metrics.length) {
        metrics(i) = new AtomicLong(0)
        i += 1
      }
    }

    def reset() {
      var i = 0
      while (i < metrics.length) {
        metrics(i).set(0)
        i += 1
      }
    }
  }

  /**
   * Holds the sum of all ring slots per metric, kept current by takeSnapshot.
   */
  var sumMetrics = new Array[Long](NFMetrics.MetricsLayer.length)

  NightFury.getInstance().clock.schedule(new MetricsTask, NFMetrics.MetricsFlushInterval)

  def init() {
    var i = 0
    while (i < NFMetrics.SnapshotQueueLength) {
      snapshotQueue(i) = new NFMetricsSnpshot()
      i += 1
    }
    i = 0
    while (i < pieceQueue.length) {
      pieceQueue(i) = new NFMetricsPiece()
      i += 1
    }
  }

  def currentPiece: Int = pieceQueueIndex

  /**
   * The & 1 keeps the result in range: from index 0, -1 & 1 gives 1.
   */
  def prevPiece: Int = (pieceQueueIndex - 1) & 1

  private def takeSnapshot(pi: Int) {
    var i = 0
    while (i < NFMetrics.MetricsLayer.length) {
      // Swaps the old slot value for the new one in the sum: a sum of 50 with old 7 and new 12
      // becomes 55.
      sumMetrics(i) -= snapshotQueue(snapshotQueueIndex).metrics(i)
      snapshotQueue(snapshotQueueIndex).metrics(i) = pieceQueue(pi).metrics(i).get()
      sumMetrics(i) += snapshotQueue(snapshotQueueIndex).metrics(i)
      i += 1
    }
    // Wraps after slot 9 back to 0, overwriting the oldest snapshot.
    snapshotQueueIndex = (snapshotQueueIndex + 1) % snapshotQueue.length
  }

  /**
   * Writers only touch the current piece, so the next one is zeroed before the switch, and the
   * snapshot is taken after the switch so increments made while it is read land in the new piece.
   */
  def takeSnapshotAndGotoNextPiece {
    val nextIdx = (pieceQueueIndex + 1) & 1
    pieceQueue(nextIdx).reset()
    val pi = pieceQueueIndex
    pieceQueueIndex = nextIdx
    takeSnapshot(pi)
  }

  def getSnapshotIterator(): Iterator[NFMetricsSnpshot] = new Iterator[NFMetricsSnpshot] {
    // Walks from the most recent snapshot backwards over all SnapshotQueueLength of them.
    private var i = normalizeIdx(snapshotQueueIndex - 1)
    private var left = NFMetrics.SnapshotQueueLength

    def hasNext: Boolean = left > 0

    def next(): NFMetricsSnpshot = {
      left -= 1
      val r = i
      i = normalizeIdx(i - 1)
      snapshotQueue(r)
    }

    // Maps -1 to 9 so the walk wraps from slot 0 to the end of the ring.
    private def normalizeIdx(idx: Int): Int = if (idx < 0) idx + NFMetrics.SnapshotQueueLength else idx
  }

  def inPackage(packageSize: Int) {
    // Increments go to whichever piece is active at the moment of this read.
    pieceQueue(currentPiece).metrics(NFMetrics.MetricsPackageIn).incrementAndGet()
    pieceQueue(currentPiece).metrics(NFMetrics.MetricsPackageInSize).addAndGet(packageSize)
  }

  def outPackage(packageSize: Int) {
    pieceQueue(currentPiece).metrics(NFMetrics.MetricsPackageOut).incrementAndGet()
    pieceQueue(currentPiece).metrics(NFMetrics.MetricsPackageOutSize).addAndGet(packageSize)
  }
}

object NFMetrics {
  def getInstance(): NFMetrics = {
    // Double-checked locking on the volatile field; if construction throws, instance stays null,
    // null is returned, and a later call tries again.
    if (instance == null) {
      lock.synchronized {
        if (instance == null) {
          try {
            setLogLevelToInfoAuto()
            instance = new NFMetrics()
          } catch {
            case e: Throwable => e.printStackTrace()
          }
        }
      }
    }
    instance
  }

  // Set the Logger `MetricsTask` to info level for the recv and send metrics.
  private def setLogLevelToInfoAuto() {
    LogManager.getLogger(classOf[MetricsTask]).setLevel(Level.INFO)
  }

  val MetricsLayer = Array("PackageIn",
    "PackageOut",
    "PackageInSize",
    "PackageOutSize",
    "PackageInLatency",
    "PackageOutLatency")

  val MetricsPackageIn = 0
  val MetricsPackageOut = 1
  val MetricsPackageInSize = 2
  val MetricsPackageOutSize = 3
  val MetricsPackageInLatency = 4
  val MetricsPackageOutLatency = 5

  @volatile private var instance: NFMetrics = null
  /**
   * Empty array used only as the monitor for getInstance.
   */
  private val lock = new Array[Byte](0)
  val SnapshotQueueLength = 10
  lazy val MetricsFlushInterval = NightFury.getInstance().NFCruxMetricsFlushInterval
  /**
   * Ticks since start, used to log on every tenth one.
   */
  var metricsSnapshotCount = 0
}

class MetricsTask extends TimerTask with Logging {
  override def run() {
    val metrics = NFMetrics.getInstance()
    NFMetrics.metricsSnapshotCount += 1
    metrics.takeSnapshotAndGotoNextPiece
    if (NFMetrics.metricsSnapshotCount % NFMetrics.SnapshotQueueLength == 0) {
      // Averages over ten ticks using the busier direction: in 1500 and out 800 give 150, which
      // passes the 100 threshold.
      val avgPackageQps = math.max(metrics.sumMetrics(NFMetrics.MetricsPackageIn), metrics.sumMetrics(NFMetrics.MetricsPackageOut)) / NFMetrics.SnapshotQueueLength
      val avgPackgeSize = math.max(metrics.sumMetrics(NFMetrics.MetricsPackageInSize), metrics.sumMetrics(NFMetrics.MetricsPackageOutSize)) / NFMetrics.SnapshotQueueLength

      if (avgPackageQps > 100 || avgPackgeSize > 1024 * 1024) {
        // QPS larger than 100 or network traffic greater than 1MByte/s
        val info = "[NightFury] <Log level control by itself, can't control by log4j.properties.> Metrics:{%s}".format(NFMetrics.getInstance().getSnapshotIterator.mkString(","))
        logInfo(info)
      }
    }
    // Each run schedules a fresh task, so the periodic flush depends on this line being reached.
    NightFury.getInstance().clock.schedule(new MetricsTask, NFMetrics.MetricsFlushInterval)
  }
}
