/*
 * Tests the chunked shuffle file path: first a full single-mode job with chunk mode and the snappy
 * codec, then unit checks on ByteBufferByteChannel, FileCache and VirtualChunkedNGFile. The job
 * test sets JVM-wide system properties and never clears them, so they stay set for any later test
 * in the same JVM. The FileCache test uses a latch so that a second reader arrives while the first
 * load is still running. The file test counts descriptors under /proc/self/fd, so it needs Linux.
 */
package io.zennenex.nightfury.test

import java.io.{File, IOException}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

import _root_.io.zennenex.nightfury.{NightFuryConf, ShuffleTestSupport}
import _root_.io.zennenex.nightfury.file.{ByteBufferByteChannel, NFFile, VirtualChunkedNGFile}
import _root_.io.zennenex.nightfury.file.ng.concurrent.FileCache
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

/** Job 4: chunked shuffle files (`nf.use.chunk`) with the snappy codec, maps spilling. */
class ChunkModeShuffleTest {

  @Test
  def chunkedSnappyShuffleReadsEveryRecord(): Unit = {
    // a broken write path leaves the reducers waiting: let them give up soon
    System.setProperty(NightFuryConf.CruxNFRemoteFetchDataTimeout, "20000")
    System.setProperty("nf.use.chunk", "true")
    System.setProperty(NightFuryConf.CruxNFCompressCodec, "snappy")
    // The counts are checked as one entry per reducer, so 3 entries summing to 2 maps × 200000 =
    // 400000 records.
    val counts = ShuffleTestSupport.runSingleModeTest("map=2", "reduce=3", "record=200000", "core=2")
    assertEquals(3, counts.size)
    assertEquals(2 * 200000, counts.sum)
  }

  @Test
  def chunkChannelEndsWithItsBuffer(): Unit = {
    val channel = new ByteBufferByteChannel(ByteBuffer.wrap(Array[Byte](1, 2, 3)))
    val dst = ByteBuffer.allocate(8)
    assertEquals(3, channel.read(dst))
    // The first read copies all 3 bytes into the 8-byte buffer. Once the wrapped buffer is
    // drained, the channel must report end of stream.
    assertEquals(-1, channel.read(dst))
  }

  @Test(timeout = 20000)
  def readersWaitingOnAFailedChunkLoadFailToo(): Unit = {
    val cache = new FileCache
    val loading = new CountDownLatch(1)
    // The latch opens before the sleep, so the second caller enters while this load is still in
    // flight, and the load fails about 300 ms later.
    def failingLoad(): (ByteBuffer, Int) = { loading.countDown(); Thread.sleep(300); throw new IOException("disk") }
    new Thread(() => try cache.getFileChunkForPartRead(0, 0, failingLoad) catch { case _: IOException => }).start()
    loading.await()
    assertThrows(classOf[IOException], () => cache.getFileChunkForPartRead(0, 0, failingLoad))
    // nothing is left cached: the next reader loads the chunk itself
    assertEquals(4, cache.getFileChunkForPartRead(0, 0, () => (ByteBuffer.allocate(4), 1)).buf.capacity())
  }

  @Test(timeout = 20000)
  def chunkedFileOutlivesAFailedMapAndReleasesReadChannelsAfterReadingAndWriteChannelsOnDelete(): Unit = {
    val dir = Files.createTempDirectory(new File(".").toPath, "chunk").toFile
    val path = new File(dir, "shuffle_9101_0").getCanonicalPath
    // Links that cannot be read, such as descriptors closed during the listing, count as not open.
    def openFiles = new File("/proc/self/fd").listFiles().count(fd =>
      try Files.readSymbolicLink(fd.toPath).toString.startsWith(path) catch { case _: IOException => false })
    val f = new VirtualChunkedNGFile(new NFFile(9101, new File(path), 0, 1))
    f.open()
    f.offerMapTask(0)
    f.startWriteReduceId(0, 0)
    f.write(3, Iterator((Array[Byte](1, 2, 3), 0, 3)))
    f.finishWriteReduceId(0, 0)
    f.commitMapTask(0, true)
    // a failed map of the shuffle, released as NFFileGroup.releaseNFFile does
    val failed = new VirtualChunkedNGFile(new NFFile(9101, new File(dir, "shuffle_9101_1"), 1, 1))
    failed.open()
    failed.commitMapTask(1, false)
    failed.close()
    failed.delete()
    // This is taken after the failed map's delete, so it holds only the descriptors f keeps for
    // writing.
    val writing = openFiles
    assertEquals(1, f.read(0).size)
    assertEquals(writing, openFiles)
    f.delete()
    assertEquals(0, openFiles)
    dir.delete()
  }
}
