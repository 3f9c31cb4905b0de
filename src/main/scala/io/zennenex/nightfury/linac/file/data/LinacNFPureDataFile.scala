/*
 * Turns shuffle key/value rows into a stream of columnar byte blocks for a reader. A worker thread
 * reads each tuple from the shuffle iterator, discards the key and the first five value bytes,
 * batches up to 1024 row values, and serializes them column by column through LinacSerDe into 256
 * KB heap buffers. A batch's buffers are queued only once the whole batch is built, and read hands
 * them out one per call in that order. The worker ends with an EOF block that carries the stack
 * trace of any failure, and close stops it.
 */
package io.zennenex.nightfury.linac.file.data

import java.io.{EOFException, File, FileOutputStream, InputStream}
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import io.zennenex.linac.LinacExecutor
import io.zennenex.nightfury.linac.file.{LinacFile, LinacSerDe}
import io.zennenex.nightfury.linac.LinacUtils
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.ByteBufferBlockIteratorV2

import scala.collection.mutable.ArrayBuffer

/**
 * Every block begins with an int type, one of these three, followed by an int block size in bytes.
 */
object LinacNFPureDataFile {
  val BlockHeadStart = 1
  val BlockHeadBody = 2
  val BlockHeadEOF = 3
  private val TupleCountMax = 1024
  private val BufferSize = 256 * 1024

  /**
   * The header is 8 bytes, so the size field starts at 8 and is overwritten with the final
   * position when the block is flipped.
   */
  private[data] def mallocByteBuffer(blockType: Int) = {
    val byteBuffer = ByteBuffer.allocate(BufferSize)
    LinacUtils.setByteBufferOrder(byteBuffer)
    byteBuffer.putInt(blockType)
    byteBuffer.putInt(8)
    byteBuffer
  }

  /**
   * With a throwable, appends the trace's length and bytes after the header; with null the block
   * stays header-only.
   */
  private[data] def fillEOFByteBufferWithException(bb: ByteBuffer, throwable: Throwable) = {
    if (throwable != null) {
      val strBytes = throwable.getStackTraceString.getBytes
      bb.putInt(strBytes.length)
      bb.put(strBytes)
    }
  }

}

class LinacNFPureDataFile(fd: Int, shuffleInfo: String) extends LinacFile(fd, shuffleInfo) with Logging {

  log.info("[NightFury-Linac] Create Linac NFTable %s.".format(filePath))
  private final def readInt(in: InputStream) = LinacSerDe.byte2Int(in.read(), in.read(), in.read(), in.read())

  /**
   * Entries are removed, so each shuffle path's registration is consumed by one instance.
   */
  private val columnTypes = LinacExecutor.shuffleTypesMapping.remove(filePath)
  if (columnTypes == null)
    throw new RuntimeException("No column types registered for shuffle %s".format(filePath))

  private val dumpPath = LinacExecutor.dumpPathsConfigMapping.remove(filePath)

  private var dumpFileIdx = 0

  /**
   * When a dump path is set, writes the readable bytes of a flipped buffer to block_<path>_<n>.
   * get moves position to the limit, and the flip afterwards sets it back to zero with the same
   * limit, so the caller sees the buffer unchanged.
   */
  private def dumpByteBufferFileIfNeeded(bb: ByteBuffer) = {
    if (dumpPath == null || dumpPath.isEmpty) {
      bb
    }
    else {
      val blockFile = new File(dumpPath, "block_%s_%s".format(filePath, dumpFileIdx))
      dumpFileIdx = dumpFileIdx + 1
      val buf = new Array[Byte](bb.limit)
      bb.get(buf)
      bb.flip
      val f = new FileOutputStream(blockFile)
      try f.write(buf) finally f.close
      bb
    }
  }

  /**
   * Nothing to release: buffers come from ByteBuffer.allocate and there is no pool to return them
   * to.
   */
  override def freeByteBuffer(byteBuffer: ByteBuffer) = {}

  if (filePath.contains(","))
    throw new RuntimeException("Invalid shuffle info %s".format(filePath))
  /**
   * The path must be linac_<shuffle>_<partition>_<stage>_<attempt>; the four numbers select the
   * shuffle data to fetch.
   */
  private val tokens = filePath.split('_')
  assert(tokens.length == 5)
  assert(tokens(0).equals("linac"))
  val shuffleId = tokens(1).toInt
  val partitionId = tokens(2).toInt
  val stageId = tokens(3).toInt
  val stageAttemptId = tokens(4).toInt

  lazy private val serde = new LinacSerDe(columnTypes)
  private var kvRowCount = 0
  /**
   * Per-batch row index giving the length and start of each row's bytes in kvRowBuffer, sized to
   * the batch cap.
   */
  private val kvRowLengths = new Array[Int](LinacNFPureDataFile.TupleCountMax)
  private val kvRowOffsets = new Array[Int](LinacNFPureDataFile.TupleCountMax)
  private var kvRowBufferOffset = 0
  /**
   * Grows by doubling in ensureBufferSize and never shrinks.
   */
  private var kvRowBuffer = new Array[Byte](2 * 1024 * 1024)
  /**
   * Holds the buffers of the batch in progress so that a batch enters the pipeline whole.
   */
  private val tempBufferPool = new ArrayBuffer[ByteBuffer]()

  /**
   * Bounded to 256 buffers, so the worker blocks when the reader lags.
   */
  private val pipeline = new LinkedBlockingQueue[ByteBuffer](256)
  /**
   * Set by close; lets pipelinePut stop retrying.
   */
  @volatile private var isClosed = false

  private val pipeLineWorker = new Thread {
    setName(filePath + "-worker")
    setDaemon(true)

    // Failure caught in run, reported to the reader through the EOF block.
    var throwable: Throwable = _

    @inline
    private def pipelinePut(e: ByteBuffer): Unit = {
      // Retries in one-second slices so a closed file ends the wait instead of blocking forever;
      // after close, a buffer that was not placed raises InterruptedException.
      var done = pipeline.offer(e, 1000, TimeUnit.MILLISECONDS)
      while (!done && !isClosed) {
        done = pipeline.offer(e, 1000, TimeUnit.MILLISECONDS)
      }
      if (!done)
        throw new InterruptedException
    }

    private def ensureBufferSize(size: Int) = {
      if (size > kvRowBuffer.length) {
        var len = kvRowBuffer.length
        while (size > len)
          // Example: a 2 MB buffer that must hold 5 MB grows to 4 MB, then 8 MB.
          len *= 2
        kvRowBuffer = util.Arrays.copyOf(kvRowBuffer, len)
      }
    }

    @inline
    private def resetKVRowDataStructure() = {
      kvRowCount = 0
      kvRowBufferOffset = 0
    }

    // Starts a new batch and pulls up to 1024 rows, each next call recording its row. Leaves
    // kvRowCount at zero once input is exhausted, which ends run's loop.
    private def prepareRowBuffer(kvRowIterator: Iterator[Int]) = {
      resetKVRowDataStructure
      while (kvRowIterator.hasNext && kvRowCount < LinacNFPureDataFile.TupleCountMax) {
        kvRowIterator.next()
      }
    }

    @inline
    private def flipByteBuffer(bb: ByteBuffer) = {
      // put the actual size to block head
      bb.putInt(4, bb.position)
      // Writes the final position into the size field at offset 4, then sets limit to it and
      // position to zero.
      bb.flip
    }

    @inline
    private def putBufferToTempPool(bb: ByteBuffer) = {
      flipByteBuffer(bb)
      tempBufferPool.append(bb)
    }

    @inline
    private def putAllBuffersToPipeline() = {
      tempBufferPool.foreach(pipelinePut)
      tempBufferPool.clear()
    }

    @inline
    private def putEOFBufferToPipeline(bb: ByteBuffer) = {
      flipByteBuffer(bb)
      pipelinePut(bb)
    }

    private def readFull(is: InputStream, b: Array[Byte], off: Int, length: Int) = {
      var remain = length
      var offset = off
      while (remain > 0) {
        val ac = is.read(b, offset, remain)
        if (ac < 0) throw new EOFException()
        remain -= ac
        offset += ac
      }
    }

    // skip can return 0 before the end, so one byte is read instead: -1 means EOF, otherwise that
    // byte counts toward the remainder.
    private def skipFull(is: InputStream, len: Long) = {
      var remain = len
      while (remain > 0) {
        // skip may return 0 before the end; a read of -1 tells the end
        val ac = is.skip(remain)
        if (ac <= 0 && is.read() < 0) throw new EOFException()
        remain -= math.max(ac, 1)
      }
    }

    @inline
    private def initKVRowIterator() = {
      val shuffleIterator = new ByteBufferBlockIteratorV2(shuffleId, partitionId, stageId, stageAttemptId, _ => {}, _ => {}, _ => {})
      // Each input stream is read as key length, key, value length, value; a negative key length
      // ends that stream.
      val kvRowIterator = shuffleIterator.flatMap(is => {
        // each tuple contains : key length, key content, value length, value content
        new Iterator[Int] {
          private var hasGotKey: Boolean = false
          private var hasNextSaver: Boolean = true

          // Caches its answer so repeated hasNext calls consume the key length only once; next
          // clears the flag.
          override def hasNext: Boolean = {
            if (!hasGotKey) {
              hasGotKey = true
              val keyLen = readInt(is)
              if (keyLen >= 0) {
                skipFull(is, keyLen)
                hasNextSaver = true
              }
              else {
                hasNextSaver = false
              }
            }

            hasNextSaver
          }

          // Relies on hasNext having already consumed the key. Drops the first five value bytes
          // and appends the rest to kvRowBuffer. Offsets are contiguous: rows of 30 and 12 bytes
          // start at 0 and 30.
          override def next(): Int = {
            hasGotKey = false
            var valueLen = readInt(is)
            assert(valueLen >= 5)
            skipFull(is, 5)
            valueLen -= 5
            kvRowLengths(kvRowCount) = valueLen
            kvRowOffsets(kvRowCount) = if (kvRowCount == 0) 0 else kvRowOffsets(kvRowCount - 1) + kvRowLengths(kvRowCount - 1)
            kvRowCount += 1
            ensureBufferSize(valueLen + kvRowBufferOffset)

            readFull(is, kvRowBuffer, kvRowBufferOffset, valueLen)

            kvRowBufferOffset += valueLen
            1
          }
        }
      })

      kvRowIterator
    }

    // Marks a row null in the column's 128-byte bitmap, most significant bit first: row 10 sets
    // 0x20 in the bitmap's second byte.
    private def setIsNull(rowIdx: Int, nullBitBufferStart: Int, nullBitBuffer: ByteBuffer) = {
      val vPos = nullBitBufferStart + rowIdx / 8
      var v = nullBitBuffer.get(vPos)
      v = (v | (1 << (7 - rowIdx % 8))).toByte
      nullBitBuffer.put(vPos, v)
    }

    // Layout: a start block holding the row count, then for each column a 128-byte bitmap (one bit
    // per row, up to 1024 rows) followed by each row's serialized value, spilling into body blocks
    // as needed.
    override def run() = {
      try {
        val kvRowIterator = initKVRowIterator
        prepareRowBuffer(kvRowIterator)
        // construct each byte buffer
        while (kvRowCount > 0) {
          // each byte buffer is devided into blocks
          var buffer = LinacNFPureDataFile.mallocByteBuffer(LinacNFPureDataFile.BlockHeadStart)
          // first block
          buffer.putInt(kvRowCount)
          var blockCount = 1
          // construct one block
          var columnIdx = 0
          while (columnIdx < columnTypes.size) {
            // check buffer capability
            if (buffer.remaining < 128) {
              putBufferToTempPool(buffer)
              buffer = LinacNFPureDataFile.mallocByteBuffer(LinacNFPureDataFile.BlockHeadBody)
              blockCount = blockCount + 1
            }

            // set offsets
            val nullBitBufferStart = buffer.position()
            val nullBitBuffer = buffer
            var skipIdx = 0
            while (skipIdx < 128) {
              buffer.put(0.toByte)
              skipIdx += 1
            }

            // serialize
            var i = 0
            while (i < kvRowCount) {
              var actualLength = serde.serialize(columnIdx, i, kvRowBuffer, kvRowOffsets(i), buffer,
                buffer.position, setIsNull(_, nullBitBufferStart, nullBitBuffer))

              // -1 means the value does not fit, so the row is retried in a fresh body block. The
              // bitmap reference stays on the earlier buffer, so null bits still land in the
              // column's original bitmap.
              while (actualLength == -1) {
                putBufferToTempPool(buffer)
                buffer = LinacNFPureDataFile.mallocByteBuffer(LinacNFPureDataFile.BlockHeadBody)
                blockCount = blockCount + 1
                actualLength = serde.serialize(columnIdx, i, kvRowBuffer, kvRowOffsets(i), buffer,
                  buffer.position, setIsNull(_, nullBitBufferStart, nullBitBuffer))
              }

              // Moves the row's cursor past the consumed field, its length plus one byte, so the
              // next column reads the following field.
              kvRowOffsets(i) += 1 + actualLength
              i += 1
            }

            columnIdx += 1
          }
          if (log.isDebugEnabled()) {
            log.debug("[NightFury-Linac] %s generate %s row, contains %s block(s)."
              .format(filePath, kvRowCount, blockCount))
          }
          putBufferToTempPool(buffer)
          putAllBuffersToPipeline
          prepareRowBuffer(kvRowIterator)
        }
      }
      catch {
        // Any failure, including an interrupted pipeline put, ends batching, and the EOF block is
        // still sent.
        case e1: Throwable =>
          log.error("[NightFury-Linac] Error in read %s".format(filePath), e1)
          throwable = e1
      }

      if (log.isDebugEnabled()) {
        log.debug("[NightFury-Linac] %s finished.".format(filePath))
      }

      val eofBlock = LinacNFPureDataFile.mallocByteBuffer(LinacNFPureDataFile.BlockHeadEOF)
      LinacNFPureDataFile.fillEOFByteBufferWithException(eofBlock, throwable)
      putEOFBufferToPipeline(eofBlock)
    }
  }
  private val pipeLineWorkerFuture = LinacUtils.pool.submit(pipeLineWorker)

  private var metBlockHeadEOF = false

  /**
   * position and length are ignored; blocks are returned in pipeline order, with take waiting for
   * the worker. After the EOF block, each call returns a new header-only EOF block.
   */
  override def read(position: Long, length: Int): ByteBuffer = {
    if (metBlockHeadEOF)
      dumpByteBufferFileIfNeeded(LinacNFPureDataFile.mallocByteBuffer(LinacNFPureDataFile.BlockHeadEOF).flip.asInstanceOf[ByteBuffer])
    else {
      val bb = pipeline.take
      if (bb.getInt(0) == LinacNFPureDataFile.BlockHeadEOF) {
        metBlockHeadEOF = true
      }
      dumpByteBufferFileIfNeeded(bb)
    }
  }

  override def close(): Unit = {
    if (!isClosed) {
      // Interrupts the worker; isClosed then makes pending pipeline puts give up within a second.
      pipeLineWorkerFuture.cancel(true)
      isClosed = true
    }
  }

}
