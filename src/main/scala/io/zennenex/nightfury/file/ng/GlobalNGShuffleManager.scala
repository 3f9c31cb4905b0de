/*
 * Keeps one NGShuffleInstance per shuffle id and turns one reducer's share of that shuffle into a
 * stream of NFByteBuffer records. read gathers part descriptors from every map-side
 * VirtualChunkedNGFile, sorts them and waits for the instance's flush. It then walks the parts
 * through chunks fetched from a per-file ReduceFileReadCache. Each part is a 4-byte length
 * followed by that many bytes, and may spill into the following chunk. The instance map is guarded
 * by the object's lock, and two shared counters add up nanoseconds spent opening channels and
 * filling the cache.
 */
package io.zennenex.nightfury.file.ng

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury.bytebuffer.{BeeByteBuffer, BeeSingleByteBufferIns}
import io.zennenex.nightfury.file._
import io.zennenex.nightfury.file.ng.concurrent.ReduceFileReadCache

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

//
// one NGShuffleManager shared by one node
// within single executor
//
object GlobalNGShuffleManager {

  /**
   * Keyed by shuffle id and only touched inside the synchronized getNGShuffleInstance.
   */
  private val map = new mutable.HashMap[Int, NGShuffleInstance]

  def getNGShuffleInstance(shuffleId: Int,
                           nfFile: NFFile,
                           args: mutable.HashMap[String, String]): NGShuffleInstance = synchronized {
    // Defaults to mode 0; a non-numeric value makes toInt throw NumberFormatException.
    val mode = args.getOrElse("chunk.mode", "0").toInt
    // The first caller for a shuffle id creates the instance; later callers get that same instance
    // whatever nfFile or mode they pass.
    if (map.contains(shuffleId)) {
      // TODO: may differs
    } else {
      // TODO: elegant chunk size set
      map.put(shuffleId, new NGShuffleInstance(nfFile.reduceNumber,
        nfFile, mode, MemoryChunks.CHUNK_SIZE))
    }
    map(shuffleId)
  }

  /**
   * Cumulative nanoseconds across all read calls; nothing here resets them.
   */
  val openFileCost = new AtomicLong
  val readIntoCacheCost = new AtomicLong

  val EMPTY_BUF = ByteBuffer.allocate(0)

  def read(nfFormats: Array[VirtualChunkedNGFile], reduceId: Int): Iterator[NFByteBuffer] = {
    assert(nfFormats.nonEmpty)
    // The first format supplies shuffle id, file, chunk size and mode for the whole call, so all
    // formats are expected to agree on them.
    val anyFormat = nfFormats.head
    val nfFile = anyFormat.nfFile
    val CHUNK_SIZE = anyFormat.CHUNK_SIZE
    val ngShuffleInstance = getNGShuffleInstance(anyFormat.shuffleId,
      anyFormat.nfFile, mutable.HashMap("chunk.mode" -> s"${anyFormat.mode}"))
    ngShuffleInstance.prepareRead()
    val _totalParts = new ArrayBuffer[ShufflePartDesc]

    val mapIds = nfFormats.map(_.curMapId)
    nfFormats.foreach { format => {
      val info = format.reducerInfos(reduceId)
      _totalParts ++= info.partDescs
    }
    }
    val sortedParts = _totalParts.sorted(new ShufflePartDesc(-1, -1))
    // With no parts, each map id gets one empty block-ending record, and no flush wait or channel
    // opening happens.
    if (sortedParts.isEmpty) {
      mapIds.toIterator.flatMap(mapId => Iterator(
        new NFByteBuffer(mapId, 0, blockEnd = true, BeeByteBuffer.EmptyBeeByteBuffer)))
    } else {
      // Must come before getChunks and any channel read, since the chunk data is read back from
      // the file.
      ngShuffleInstance.waitUntilFlushReady()

      val totalPartCount = sortedParts.size
      val chunks = ngShuffleInstance.getReduceWriter(reduceId).getChunks

      val st = System.nanoTime()
      val readChannel = ngShuffleInstance.readFileChannel() // TODO: not all part need, openAndClose in part iter

      val nd = System.nanoTime()
      openFileCost.addAndGet(nd - st)

      val reuseByteBuffer = ByteBuffer.allocate(4)

      val fileCache = ReduceFileReadCache.getShuffleCache(nfFile.file.getPath)

      // Every data record is tagged with this first map id.
      val fakeMapId = mapIds(0) // a partition may merged from several partitions, here mapId just fake one

      // After the data, each remaining map id gets an empty block-ending record.
      val otherNoDataMapIter = (1 until mapIds.length).toIterator.flatMap(idx => {
        Iterator(new NFByteBuffer(mapIds(idx), 0, true, BeeByteBuffer.EmptyBeeByteBuffer))
      })

      val dataIter = new Iterator[NFByteBuffer] {
        var partIdx = 0
        var curChunkPos = 0
        var cacheSeekable: SeekableByteChannel = _

        override def hasNext: Boolean = {
          val ret = partIdx < totalPartCount
          if (!ret) {
            // Read channels go back to the instance once hasNext finds every part consumed.
            ngShuffleInstance.releaseFileChannels(readChannel)
          }
          ret
        }

        private[this] def readInt(buf: ByteBuffer): Int = {
          (buf.get(0) << 24) & 0xFF000000 | (buf.get(1) << 16) & 0x00FF0000 |
            (buf.get(2) << 8) & 0x0000FF00 | buf.get(3) & 0x000000FF
        }

        // Loops because a channel read may return fewer bytes than requested.
        private[this] def seqRead(c: SeekableByteChannel, buf: ByteBuffer, dataLen: Int): Unit = {
          var r = 0
          while (r < dataLen) {
            r += c.read(buf)
          }
        }

        // For example, CHUNK_SIZE 1024 and curChunkPos 1004 leave 20 bytes.
        def chunkRemain = CHUNK_SIZE - curChunkPos

        def readIntoCache(idx: Int): Unit = {
          val st = System.nanoTime()
          // The loader runs only when the cache must fill the chunk. It takes a pooled buffer,
          // reads CHUNK_SIZE bytes from the group's channel at the chunk start, rewinds the buffer
          // and pairs it with the chunk's partCount.
          val cacheChunk = fileCache
            .getFileChunkForPartRead(chunks(idx).paraIdx, chunks(idx).start, () => {
              val chunk = MemoryChunks.getFreeChunk(CHUNK_SIZE)
              val groupIdx = chunks(idx).paraIdx
              val c = readChannel(groupIdx)
              // might in disk read
              c.position(chunks(idx).start)
              c.read(chunk)
              assert(!chunk.hasRemaining)
              chunk.position(0)
              (chunk, chunks(idx).partCount)
            })
          // The slice gets its own position, so seeking here does not move the cached buffer.
          val ownBuf = cacheChunk.buf.slice() // TODO: need slice?
          cacheSeekable = new ByteBufferByteChannel(ownBuf)
          val nd = System.nanoTime()
          readIntoCacheCost.addAndGet(nd - st)
        }

        // should call after readIntoCache
        def releaseCache(idx: Int): Unit = {
          // When the cache hands the buffer back, it must still be at position 0 with a full limit
          // before it returns to the MemoryChunks pool.
          fileCache.releaseChunkPartRead(chunks(idx).paraIdx, chunks(idx).start, bb => {
            assert(bb.position() == 0 && bb.limit() == CHUNK_SIZE)
            MemoryChunks.releaseChunk(bb)
          })
        }

        // TODO: delay some seek operate, then merge some read(buffer) for perf
        override def next(): NFByteBuffer = {
          var idx = -1
          var firstOffset = -1
          idx = sortedParts(partIdx).firstChunkIdxInShareArea
          firstOffset = sortedParts(partIdx).startPos
          readIntoCache(idx)
          cacheSeekable.position(firstOffset)
          curChunkPos = firstOffset
          reuseByteBuffer.rewind()

          // in-cache read
          val len = cacheSeekable.read(reuseByteBuffer) // TODO: reused buffer
          curChunkPos += 4
          assert(len == 4)

          // The 4-byte prefix read above gives the part's payload length.
          val dataLen = VirtualChunkedNGFile.bytesToInt(reuseByteBuffer.array())
          // dataLen > 0
          val partData = ByteBuffer.allocate(dataLen)
          if (chunkRemain >= dataLen) {
            seqRead(cacheSeekable, partData, dataLen)
            curChunkPos += dataLen // seek and read
            releaseCache(idx)
          } else {
            // Spill case: a part starting at 1000 in a 1024-byte chunk has its length at
            // 1000–1003, leaving 20 bytes. A 50-byte payload reads 20 here and the other 30 from
            // the start of chunk idx+1.
            val remain = chunkRemain
            partData.limit(remain)
            // partData won't exceed CHUNK_SIZE, so ok
            seqRead(cacheSeekable, partData, remain)
            releaseCache(idx)
            // Restoring the full limit lets the second read fill the rest of partData after the
            // first 20 bytes.
            partData.limit(dataLen)
            idx = idx + 1
            readIntoCache(idx)
            curChunkPos = 0
            if (CHUNK_SIZE < dataLen - remain) {
              // TODO: no exception will conduce chunkflush endless waiting!
              ???
            }
            seqRead(cacheSeekable, partData, dataLen - remain)
            curChunkPos += (dataLen - remain) // seek and read
            releaseCache(idx)
          }
          if (partIdx < totalPartCount) {
            partIdx += 1
            if (dataLen == 0) {
              println(s"Error read reduce $reduceId chunkIdx $idx ${chunks(idx)} offset $firstOffset")
            }
            // Record index is the zero-based part number, and blockEnd is set only on the last
            // part.
            new NFByteBuffer(fakeMapId, partIdx - 1,
              partIdx == totalPartCount, new BeeSingleByteBufferIns(partData))
          } else if (partIdx == totalPartCount) {
            new NFByteBuffer(-1, 0, blockEnd = true, null)
          } else {
            throw new RuntimeException("Internal error.")
          }
        }
      }
      // All real data comes first, then the empty records for the other map ids.
      dataIter ++ otherNoDataMapIter // dataIter will read real data, otherNoDataMapIter is in fact fake
    }
  }

}
