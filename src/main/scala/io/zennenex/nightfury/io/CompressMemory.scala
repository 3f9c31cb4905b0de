/*
 * Compresses each reducer's map output into one heap buffer and writes the buffer out to the
 * shuffle file whenever it runs low on space. Bytes enter through outputStream; the codec passes
 * its compressed output to byteBufferOutputstream, which writes it into byteBuffer. Callers
 * bracket each reducer's data with startWrite and stopWrite. These calls lay the data down as
 * length-prefixed segments, and each reducer's segments are linked into a chain by trailing
 * position ints. flushToDisk walks every chain into nFFileFormat and resets the buffer, and init
 * must run before any write.
 */
package io.zennenex.nightfury.io

import java.io.OutputStream
import java.nio.ByteBuffer

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.file.NFFileFormat

class CompressMemory(earlyLzfFlush: Boolean) {

  private val C_START_FLAG1: Byte = 'Z'
  private val C_START_FLAG2: Byte = 'V'

  private var nFShuffleWriterGroup: NFShuffleWriterGroup = _

  /**
   * A flush is triggered once fewer than 262144 bytes remain free in the buffer.
   */
  private val FlushLimit: Int = 256 * 1024

  class Index(var startIdx: Int, var lastIdx: Int) {
    var totalLen: Int = 0
  }

  private var _byteBuffer: ByteBuffer = _

  /**
   * The buffer is allocated once, on first use, at half of memBufSize; clear() resets it for
   * reuse.
   */
  lazy val byteBuffer: ByteBuffer = {
    if (_byteBuffer == null) {
      _byteBuffer = ByteBuffer.allocate(NightFury.getInstance.memBufSize / 2)
    }
    _byteBuffer
  }

  private val byteBufferOutputstream = new OutputStream {
    var lastByte: Byte = 0

    @inline override def write(b: Int): Unit = {
      val v = b.asInstanceOf[Byte]
      if (earlyLzfFlush && byteBuffer.remaining() < FlushLimit) {
        // When a 'Z','V' start marker arrives near the limit, the position is moved back over the
        // 'Z' so it stays out of the flushed segment, and then the 'Z' is put back so the new
        // segment begins with the whole marker.
        if (lastByte == C_START_FLAG1 && v == C_START_FLAG2) {
          byteBuffer.position(byteBuffer.position() - 1)
          flushIfNeeded()
          byteBuffer.put(lastByte)
        }
        lastByte = v
      }
      byteBuffer.put(v)
    }

    @inline override def write(b: Array[Byte], start: Int, length: Int): Unit = {
      // Without LZF's start markers any write may open a flush, so a spill never outgrows the buffer.
      if (byteBuffer.remaining() < FlushLimit && (!earlyLzfFlush || length >= 2 && b(start) == C_START_FLAG1 && b(start + 1) == C_START_FLAG2)) {
        flushIfNeeded()
      }
      byteBuffer.put(b, start, length)
    }

    @inline override def write(b: Array[Byte]): Unit = this.write(b, 0, b.length)

    // With early LZF flushing, flushes happen only at start markers, so an explicit flush does
    // nothing.
    override def flush(): Unit = if (!earlyLzfFlush) {
      flushIfNeeded()
    }
  }

  /**
   * Closes the current reducer's segment, writes everything to disk, then opens a fresh segment
   * for the same reducer, so the caller can keep writing.
   */
  def flushIfNeeded(): Unit = {
    if (byteBuffer.remaining() < FlushLimit) {
      stopWrite(currentReduceId)
      flushToDisk()
      startWrite(currentReduceId)
    }
  }

  private var nFFileFormat: NFFileFormat = _

  private var index: Array[Index] = _

  private var reduceNum: Int = 0

  private var mapId: Int = 0

  def init(nFFileFormat: NFFileFormat, mapId: Int, reduceNum: Int,
           nFShuffleWriterGroup: NFShuffleWriterGroup): Unit = {
    this.nFFileFormat = nFFileFormat
    this.reduceNum = reduceNum
    this.mapId = mapId
    this.nFShuffleWriterGroup = nFShuffleWriterGroup
    index = new Array[Index](reduceNum)
    clear()
  }

  /**
   * startIdx -1 marks a reducer as having no segment yet.
   */
  private def clear(): Unit = {
    if (_byteBuffer != null) {
      _byteBuffer.clear()
    }
    var i = 0

    while (i < index.length) {
      index(i) = new Index(-1, -1)
      index(i).totalLen = 0
      i += 1
    }
  }

  var currentReduceId = 0
  var startWriterMark = 0

  // Each segment starts with a 4-byte length; the previous segment's trailing
  // int is patched to point at the new one, forming a chain per reducer.
  @inline def startWrite(rId: Int): Unit = {
    currentReduceId = rId
    val idx = index(rId)
    if (idx.startIdx < 0) {
      idx.startIdx = byteBuffer.position()
    }
    else {
      byteBuffer.putInt(idx.lastIdx, byteBuffer.position())
    }
    startWriterMark = byteBuffer.position()
    byteBuffer.putInt(0)
  }

  @inline def stopWrite(rId: Int): Unit = {
    val idx = index(rId)
    // The 4 bytes of the length header are excluded from the count.
    val len = byteBuffer.position() - startWriterMark - 4
    byteBuffer.putInt(startWriterMark, len)
    idx.totalLen += len
    idx.lastIdx = byteBuffer.position()
    byteBuffer.putInt(-1)
  }

  private def getContentIter(idx: Index) = {
    new Iterator[(Array[Byte], Int, Int)] {

      var start = idx.startIdx

      override def hasNext: Boolean = start >= 0

      override def next(): (Array[Byte], Int, Int) = {
        // Each segment is read as its length, then its data, then the position of the next
        // segment, where -1 ends the chain.
        val len = byteBuffer.getInt(start)
        assert(len >= 0)
        val res = (byteBuffer.array(), start + 4, len)
        start = byteBuffer.getInt(start + len + 4)
        res
      }
    }
  }

  def flushToDisk(): Unit = {

    var i = 0
    while (i < reduceNum) {
      val idx = index(i)
      // Only reducers that have a non-empty segment chain get an entry in the file.
      if (idx.startIdx >= 0 && idx.totalLen > 0) {
        nFFileFormat.startWriteReduceId(mapId, i)
        nFShuffleWriterGroup.shuffleWriteBytes += idx.totalLen
        nFFileFormat.write(idx.totalLen, getContentIter(idx))
        nFFileFormat.finishWriteReduceId(mapId, i)
      }
      i += 1
    }
    clear()
  }

  /**
   * The references are dropped so that a pooled buffer does not keep the file or the group alive.
   */
  def clearRef(): Unit = {
    nFFileFormat = null
    nFShuffleWriterGroup = null
  }

  val outputStream = CompressCodec.getCodec().compressedOutputStream(byteBufferOutputstream)

}
