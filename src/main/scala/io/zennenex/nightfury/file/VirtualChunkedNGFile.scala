/*
 * Stores each reducer's shuffle parts in chunked files held by a per-shuffle instance from
 * GlobalNGShuffleManager, and reads them back as one buffer per part. A map task calls
 * offerMapTask, then startWriteReduceId, write and finishWriteReduceId for each reducer, and then
 * commitMapTask, which ends writing. Each part is a 4-byte length followed by its bytes, and its
 * location is kept in the reducer's ReducerInfo. Reading waits for flushing, loads chunks through
 * a shared read cache and copies each part out, joining two chunks when a part crosses a chunk
 * end.
 */
package io.zennenex.nightfury.file

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

import io.zennenex.nightfury.bytebuffer.{BeeByteBuffer, BeeSingleByteBufferIns}
import io.zennenex.nightfury.file.VirtualChunkedNGFile._
import io.zennenex.nightfury.file.ng.concurrent.ReduceFileReadCache
import io.zennenex.nightfury.file.ng.{GlobalNGShuffleManager, MemoryChunks}
import io.zennenex.nightfury.log.Logging

import scala.collection.mutable

object VirtualChunkedNGFile {

  final val DEBUG = false

  /**
   * Decodes four bytes as a little-endian Int, the inverse of intToBytes: bytes 0x10, 0x01, 0, 0
   * give 16 + 256 = 272.
   */
  def bytesToInt(bytes: Array[Byte]): Int = {
    bytes(0) & 0xff | (bytes(1) & 0xff) << 8 |
      (bytes(2) & 0xff) << 16 | (bytes(3) & 0xff) << 24
  }

  /**
   * Writes the lowest byte first, so 272 becomes 0x10, 0x01, 0, 0 and -1 becomes four 0xff bytes.
   */
  def intToBytes(i: Int): Array[Byte] = {
    val bytes = new Array[Byte](4)
    bytes(0) = (i & 0xff).asInstanceOf[Byte]
    bytes(1) = (i >> 8 & 0xff).asInstanceOf[Byte]
    bytes(2) = (i >> 16 & 0xff).asInstanceOf[Byte]
    bytes(3) = (i >> 24 & 0xff).asInstanceOf[Byte]
    bytes
  }

}

class VirtualChunkedNGFile(val nfFile: NFFile, val CHUNK_SIZE: Int = MemoryChunks.CHUNK_SIZE) extends NFFileFormat(nfFile) with Logging {

  val shuffleId = nfFile.shuffleId
  /**
   * A non-numeric mode property makes construction fail with NumberFormatException.
   */
  val mode = System.getProperty("mode", "1").toInt
  var curMapId = -1
  var curReduceId = -1
  var fileCanWrite = true
  var mapCommitted = false
  /**
   * Entries are created only by open(), so open must run before any write or read.
   */
  val reducerInfos = new Array[ReducerInfo](nfFile.reduceNumber)
  var chunkCount = 0

  val ngShuffleInstance = GlobalNGShuffleManager.getNGShuffleInstance(shuffleId, nfFile,
    mutable.HashMap("chunk.mode" -> s"$mode"))
  var curReduceWriter: ng.concurrent.ProcessSharedReduceWriter = _

  override def open(): NFFileFormat = {
    reducerInfos.indices.foreach(idx => reducerInfos(idx) = new ReducerInfo(idx))
    this
  }

  override def close(): NFFileFormat = {
    this
  }

  override def canWrite(length: Int): Boolean = {
    fileCanWrite
  }

  override def offerMapTask(mapId: Int): Unit = {
    curMapId = mapId
  }

  /**
   * Any commit ends writing, but only a successful one lets delete remove the files.
   */
  override def commitMapTask(mapId: Int, success: Boolean): Unit = {
    fileCanWrite = false
    mapCommitted = success
  }

  /**
   * The writer count raised here is lowered in finishWriteReduceId, so the two calls must come in
   * pairs.
   */
  override def startWriteReduceId(mapId: Int, reduceId: Int): Unit = {
    curReduceId = reduceId
    curReduceWriter = ngShuffleInstance.getReduceWriter(curReduceId)
    curReduceWriter.incWriter()
  }

  override def write(totalSize: Int, content: Iterator[(Array[Byte], Int, Int)]): Unit = {
    // The 4 extra bytes hold the length prefix that the reader decodes with bytesToInt.
    val compositeWriter = curReduceWriter.reserveSizeForPartWrite(4 + totalSize)
    val info = reducerInfos(curReduceId)
    info.writeOnePart(totalSize, content, compositeWriter)
    compositeWriter.close()
  }

  override def finishWriteReduceId(mapId: Int, reduceId: Int): Unit = {
    curReduceWriter.decWriter()
    curReduceWriter = null
    curReduceId = -1
  }

  override def read(reduceId: Int): Iterator[NFByteBuffer] = {
    ngShuffleInstance.prepareRead()

    val info = reducerInfos(reduceId)
    // A reducer with no parts yields one empty buffer flagged as last, without waiting for flushes
    // or opening channels.
    if (info.partCount == 0) {
      Iterator(NFByteBuffer(curMapId, 0, true, BeeByteBuffer.EmptyBeeByteBuffer))
    } else {
      ngShuffleInstance.waitUntilFlushReady()

      val totalPartCount = info.partCount

      // Each chunk descriptor gives the file group (paraIdx) and the start offset used to load it.
      val chunks = ngShuffleInstance.getReduceWriter(reduceId).getChunks()
      val st = System.nanoTime()
      val readChannel = ngShuffleInstance.readFileChannel()
      val nd = System.nanoTime()
      GlobalNGShuffleManager.openFileCost.addAndGet(nd - st)
      val reuseByteBuffer = ByteBuffer.allocate(4)

      val fileCache = ReduceFileReadCache.getShuffleCache(nfFile.file.getPath)

      new Iterator[NFByteBuffer] {
        private var partIdx = 0
        private var curChunkPos = 0 // data offset in chunk.
        private var cacheSeekable : SeekableByteChannel = _

        // Once every part has been returned, the read channels are handed back to the shuffle
        // instance.
        override def hasNext: Boolean = {
          val ret = partIdx < totalPartCount
          if (!ret) {
            // all parts read: hand the file channels back.
            ngShuffleInstance.releaseFileChannels(readChannel)
          }
          ret
        }

        private def readInt(buf: ByteBuffer): Int = {
          buf.get(0) << 24 & 0xff000000 | buf.get(1) << 16 & 0x00ff0000 | buf.get(2) << 8 & 0x0000ff00 | buf.get(3) & 0x000000ff
        }

        // Loops because a single channel read may return fewer bytes than requested.
        private def seqRead(c: SeekableByteChannel, buf: ByteBuffer, dataLen: Int): Unit = {
          var r = 0
          while (r < dataLen) {
            r += c.read(buf)
          }
        }

        private def chunkRemain: Int = {
          CHUNK_SIZE - curChunkPos
        }


        private def readIntoCache(idx: Int): Unit = {
          val st = System.nanoTime()
          // The cache is keyed by file group and chunk start; on a miss, the loader fills a pooled
          // chunk from that position and asserts it was filled completely.
          val cacheChunk = fileCache.getFileChunkForPartRead(chunks(idx).paraIdx, chunks(idx).start, () => {
            val chunk = MemoryChunks.getFreeChunk(CHUNK_SIZE)
            val groupIdx = chunks(idx).paraIdx
            val c = readChannel(groupIdx)
            c.position(chunks(idx).start)
            c.read(chunk)

            assert(!chunk.hasRemaining) //ensure chunk read complete.
            chunk.position(0)
            (chunk, chunks(idx).partCount)
          })

          // Slicing gives this reader its own position over the shared chunk bytes.
          val ownBuf = cacheChunk.buf.slice()
          cacheSeekable = new ByteBufferByteChannel(ownBuf)
          val nd = System.nanoTime()
          GlobalNGShuffleManager.readIntoCacheCost.addAndGet(nd - st)
        }

        private def releaseCache(idx: Int): Unit = {
          // The callback returns the chunk to the MemoryChunks pool after checking that it still
          // spans the whole chunk.
          fileCache.releaseChunkPartRead(chunks(idx).paraIdx, chunks(idx).start, bb => {
            assert(bb.position() == 0 && bb.limit() == CHUNK_SIZE)
            MemoryChunks.releaseChunk(bb)
          })
        }

        override def next(): NFByteBuffer = {
          var idx = -1
          var firstOffset = -1

          idx = info.partDescs(partIdx).firstChunkIdxInShareArea
          firstOffset = info.partDescs(partIdx).startPos

          readIntoCache(idx)
          // curChunkPos tracks the channel position, so chunkRemain can tell how much of the part
          // fits in this chunk.
          cacheSeekable.position(firstOffset)
          curChunkPos = firstOffset
          reuseByteBuffer.rewind()
          val len = cacheSeekable.read(reuseByteBuffer)
          curChunkPos += 4
          assert(len == 4)
          val dataLen = bytesToInt(reuseByteBuffer.array())

          val partData = ByteBuffer.allocate(dataLen)
          //read part data
          if (chunkRemain >= dataLen) {
            seqRead(cacheSeekable, partData, dataLen)
            curChunkPos += dataLen

            releaseCache(idx)

          } else {
            // The part crosses the chunk end. For example, with CHUNK_SIZE 1000, a header at 990
            // and dataLen 20, curChunkPos is 994, so 6 bytes come from this chunk and 14 from
            // offset 0 of the next.
            val remain = chunkRemain
            partData.limit(remain)
            seqRead(cacheSeekable, partData, remain)
            releaseCache(idx) //release first chunk.

            partData.limit(dataLen)
            idx += 1
            readIntoCache(idx)
            curChunkPos = 0
            if (CHUNK_SIZE < dataLen - remain) {
              ???
            }

            seqRead(cacheSeekable, partData, dataLen - remain)
            curChunkPos += (dataLen - remain)

            releaseCache(idx) // release second chunk.

          }

          if (partIdx < totalPartCount) {
            partIdx += 1
            if (dataLen == 0){
              println(s"Error read reduce $reduceId chunkIdx $idx ${chunks(idx)} offset $firstOffset")
            }
            // partIdx has already been advanced, so partIdx - 1 is the part just read, and the
            // last-part flag is set on the final one.
            new NFByteBuffer(curMapId, partIdx - 1, partIdx == totalPartCount, new BeeSingleByteBufferIns(partData))
          } else if (partIdx == totalPartCount) {
            new NFByteBuffer(-1, 0, true, null)
          } else {
            throw new RuntimeException("Internal error.")
          }

        }
      }
    }
  }

  // The files are shared by every map of the shuffle: a failed map's parts stay in them, unread.
  override def delete(): Boolean = !mapCommitted || ngShuffleInstance.deleteAllFiles()

  /**
   * Skips entries that open() has not created.
   */
  override def fastFreeMemoryIfNeeded(): Unit = {
    if (reducerInfos != null) {
      reducerInfos.foreach(ri => if (ri != null) ri.freeMemory())
    }
  }

  override def toString = reducerInfos.map(_.getStat()).mkString("\n")

  override def finishWrite(): NFFileFormat = this
}
