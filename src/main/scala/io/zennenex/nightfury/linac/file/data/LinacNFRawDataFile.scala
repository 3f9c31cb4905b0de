/*
 * Streams one shuffle partition's raw blocks into heap byte buffers and hands them out one at a
 * time to whoever calls read. A background task pulls each block input stream from
 * ByteBufferBlockIteratorV2 and copies it into 2 MiB buffers. It queues each buffer once it holds
 * more than 1 MiB, then a last buffer ending in an int -1. read takes from that bounded queue,
 * rethrows any error from the worker and can copy each buffer to a dump file. close cancels the
 * worker and sets the closed flag, which stops a worker stuck on a full queue.
 */
package io.zennenex.nightfury.linac.file.data

import java.io._
import java.nio.ByteBuffer
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import io.zennenex.linac.LinacExecutor
import io.zennenex.nightfury.linac.file.LinacFile
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.linac.LinacUtils._
import io.zennenex.nightfury.service.ByteBufferBlockIteratorV2

object LinacNFRawDataFile {
  /**
   * Each buffer holds 2 MiB but is queued once past 1 MiB, so every read into it still has at
   * least 1 MiB of room.
   */
  private val MaxBufferSize = 2 * 1024 * 1024

  private val MinBufferSize = 1 * 1024 * 1024

  private[data] def mallocByteBuffer() = {
    val byteBuffer = ByteBuffer.allocate(MaxBufferSize)
    setByteBufferOrder(byteBuffer)
    byteBuffer
  }

  /**
   * 测试代码
   */
  def main(args: Array[String]): Unit = {
    val is = new BufferedReader(new FileReader("/Users/someuser/work/linac/linac_plan/logs.txt"))
    println(is.readLine())
    val string = is.readLine().split(' ')
    val bytes = string.map(x => x.toInt)
    for(i <- 38300 to 38444){
      print(bytes(i)+" ")
    }
    println()
    is.close()
  }
}

class LinacNFRawDataFile(fd: Int, rawShuffleInfo: String)
  extends LinacFile(fd, rawShuffleInfo) with Logging {

  import io.zennenex.nightfury.linac.file.data.LinacNFRawDataFile._

  /**
   * For example "raw_linac_3_7_2_0" becomes "linac_3_7_2_0", giving shuffle 3, partition 7, stage
   * 2, attempt 0 below.
   */
  private val shuffleInfo = filePath.replaceFirst("raw_", "")

  @volatile private var isClosed = false

  log.info("[NightFury-Linac] Create Linac NFTable %s.".format(shuffleInfo))

  /**
   * Each entry is removed, so it is used once per file; the code treats null as no dump path or no
   * metrics callback.
   */
  private val dumpPath = LinacExecutor.dumpPathsConfigMapping.remove(shuffleInfo)

  private val metricsUpdate = LinacExecutor.metricsUpdateFuncMapping.remove(shuffleInfo)

  @volatile
  private var isEOF = false

  private var dumpFileIdx = 0

  /**
   * The copy expects the buffer at position 0. get moves the position to the limit, and flip
   * restores position 0 with the same limit, so the caller gets the buffer back readable. Each
   * dump writes block_<shuffleInfo>_<index>, and the index goes up by one per dump.
   */
  private def dumpByteBufferFileIfNeeded(bb: ByteBuffer): ByteBuffer = {
    if (dumpPath != null && !dumpPath.isEmpty) {
      val blockFile = new File(dumpPath, "block_%s_%s"
        .format(shuffleInfo, dumpFileIdx))
      dumpFileIdx += 1

      val buf = new Array[Byte](bb.limit())
      bb.get(buf)
      bb.flip()
      val f = new FileOutputStream(blockFile)
      try f.write(buf) finally f.close()
      bb
    } else bb
  }

  if (shuffleInfo.contains(",")) {
    throw new RuntimeException("Invalid shuffle info %s".format(shuffleInfo))
  }

  /** Parse shuffle info. */
  private val tokens = shuffleInfo.split('_')
  // The parts must be exactly five and begin with "linac", or construction fails.
  assert(tokens.length == 5)
  assert(tokens(0).equals("linac"))

  val shuffleId = tokens(1).toInt
  val partitionId = tokens(2).toInt
  val stageId = tokens(3).toInt
  val stageAttemptId = tokens(4).toInt

  override def freeByteBuffer(byteBuffer: ByteBuffer): Unit = {
    /** [[byteBuffer]] will be garbage collected. */
  }

  /**
   * Carries either a filled buffer or an error, and marks the last event.
   */
  case class PipeLineEvent(bb: ByteBuffer, isEOF: Boolean, t: Throwable)

  /**
   * A capacity of 8 caps how many buffers the worker can read ahead of the consumer.
   */
  private val pipeline = new LinkedBlockingQueue[PipeLineEvent](8)

  private val pipeLineWorker = new Thread {

    var throwable: Throwable = null

    setName(s"$shuffleInfo-worker")
    setDaemon(true)

    var currentByteBuffer: ByteBuffer = mallocByteBuffer()

    private def pipelinePut(e: PipeLineEvent) = {
      // Waiting in one-second steps lets a closed file stop a worker that is blocked on a full
      // queue.
      while (!pipeline.offer(e, 1000, TimeUnit.MILLISECONDS)) {
        if (isClosed) {
          throw new InterruptedException()
        }
      }
    }

    // Appends the int -1 as the end marker. If fewer than 4 bytes are free, e.g. a buffer filled
    // to exactly 2 MiB, a separate buffer holding only -1 follows.
    private def putCurrentByteBufferToPipeline(isEOF: Boolean): Unit = {
      // Set the last four bytes to -1 to indicate the end of stream.
      if (isEOF && currentByteBuffer.remaining() >= 4) {
        currentByteBuffer.putInt(-1)
      }
      currentByteBuffer.flip()
      if (metricsUpdate != null)
        metricsUpdate(currentByteBuffer.limit())
      pipelinePut(PipeLineEvent(currentByteBuffer, isEOF, null))
      if (isEOF && currentByteBuffer.remaining() < 4) {
        // Put -1 as the last int.
        currentByteBuffer = mallocByteBuffer()
        currentByteBuffer.putInt(-1)
        currentByteBuffer.flip()
        pipelinePut(PipeLineEvent(currentByteBuffer, isEOF, null))
      }
      if (!isEOF) {
        currentByteBuffer = mallocByteBuffer()
      } else {
        currentByteBuffer = null
      }
    }

    private def readByteBuffer(is: InputStream): Unit = {
      var hasMoreData: Boolean = true
      while (hasMoreData) {
        // Bytes go straight into the backing array, and later streams carry on in the same buffer;
        // a return of -1 (or 0) ends this stream.
        val len = is.read(currentByteBuffer.array(),
          currentByteBuffer.position(), currentByteBuffer.remaining())
        if (len > 0) {
          currentByteBuffer.position(currentByteBuffer.position() + len)
          if (currentByteBuffer.position() > MinBufferSize) {
            putCurrentByteBufferToPipeline(isEOF = false)
          }
        } else {
          hasMoreData = false
        }
      }
    }

    override def run(): Unit = {
      try {
        val shuffleIterator = new ByteBufferBlockIteratorV2(
          shuffleId = shuffleId, reduceId = partitionId, stageId = stageId,
          stageAttemptId = stageAttemptId,
          readBytesCallback = _ => {},
          fetchTimeCallback = _ => {},
          fetchWaitTimeCallBack = _ => {})

        shuffleIterator.setCompressCodecId(ByteBufferBlockIteratorV2.NoCompressionCodecId)

        while (shuffleIterator.hasNext) {
          val is = shuffleIterator.next()
          readByteBuffer(is)
        }
        putCurrentByteBufferToPipeline(isEOF = true)
      } catch {
        // The error event makes read rethrow the error instead of blocking forever.
        case t: Throwable =>
          pipelinePut(PipeLineEvent(null, isEOF = true, t))
          log.error("[NightFury LinacNFRawDataFile] Read error.", t)
          throw t
      }
    }
  }

  /**
   * The pool thread calls this object's run method.
   */
  private val pipeLineWorkerFuture = pool.submit(pipeLineWorker)

  /**
   * position and length are ignored; each call returns the next queued buffer and blocks until one
   * is available.
   */
  override def read(position: Long, length: Int): ByteBuffer = {
    // Once the EOF event has been taken and the queue is empty, every call returns a new buffer
    // holding only -1.
    val buffer = if (isEOF && pipeline.isEmpty) {
      // After EOF and the pipeline is empty, return a ByteBuffer
      // with only -1 in it.
      val bb = mallocByteBuffer()
      bb.putInt(-1)
      bb.flip()
      bb
    } else {
      val pl = pipeline.take()
      if (pl.isEOF) {
        isEOF = true
      }
      if (pl.t != null) {
        throw pl.t
      }
      pl.bb
    }
    dumpByteBufferFileIfNeeded(buffer)
  }

  override def close(): Unit = {
    if (!isClosed) {
      // Interrupt the pool thread running [[pipeLineWorker]] and mark this file closed.
      pipeLineWorkerFuture.cancel(true)
      isClosed = true
    }
  }
}
