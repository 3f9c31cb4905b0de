/*
 * Tests ByteBufferBlockIteratorV2 against a coordinator started by ShuffleTestSupport, with
 * shuffle 3 written by 3 maps for 2 reducers. The first test reads both reducers for stage
 * attempts 0 and 1 and checks that every record arrives and that byte counts are reported. The
 * second adds a server on a free port where nothing listens to the iterator's FIFO chooser. When
 * that server is listed, its failed request surfaces from hasNext. When it is not listed, a late
 * block for a map the iterator has already read is dropped and its buffer freed.
 */
package io.zennenex.nightfury.service

import _root_.io.zennenex.nightfury.{NFTestSupport, ShuffleTestSupport}
import _root_.io.zennenex.nightfury.bytebuffer.BeeByteBuffer
import _root_.io.zennenex.nightfury.file.NFByteBuffer
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test

/** Job 5: the stage-aware reader yields every record of every map, for each stage attempt. */
class ByteBufferBlockIteratorV2Test {

  @Test
  def readsEveryRecordOfEveryMapPerStageAttempt(): Unit = {
    ShuffleTestSupport.startCoordinator()
    ShuffleTestSupport.writeShuffle(shuffleId = 3, maps = 3, reduces = 2, records = 200000)
    for (attempt <- 0 to 1) {
      var bytes = 0L
      val rows = (0 until 2).map(r => ShuffleTestSupport.countRecords(
        new ByteBufferBlockIteratorV2(3, r, 1, attempt, n => bytes += n, _ => (), _ => ()))).sum
      // Records alternate between reducers by i % 2, so the two reducers together must yield all 3
      // maps' 200000 records.
      assertEquals(3 * 200000, rows)
      assertEquals(s"attempt $attempt", true, bytes > 0)
    }
  }

  @Test
  def aSendFailureComesBackAndALateWindowOfAReadMapIsReleased(): Unit = {
    ShuffleTestSupport.startCoordinator()
    ShuffleTestSupport.writeShuffle(shuffleId = 3, maps = 3, reduces = 2, records = 1000)
    // a second server of the shuffle, where nothing listens
    val other = NetworkHostPort.newNetworkHostPort("localhost", NFTestSupport.freePort())
    def reader(listed: Boolean) = {
      val iter = new ByteBufferBlockIteratorV2(3, 0, 1, 0, _ => (), _ => (), _ => ())
      val chooser = iter.shuffleServerChooser.asInstanceOf[FIFOShuffleServerChooser]
      val ss = ShuffleServerStatus(other, iter)
      chooser.shuffleServerMap.put(other, ss)
      // A server left out of serverList is known to the chooser but is not listed for requests.
      if (listed) chooser.serverList.add(ss)
      iter
    }
    try {
      reader(listed = true).hasNext
      fail("the failed request should come back")
    } catch {
      case e: NFGetShuffleDataException => assertTrue(e.getMessage, e.getMessage.startsWith("get shuffle 3 failed from"))
    }

    // that server's window for a map already read locally is dropped with its buffers and bytes
    val iter = reader(listed = false)
    assertTrue(iter.hasNext)
    val first = ShuffleTestSupport.countRecords(Iterator(iter.next()))
    // A one-byte buffer for the lowest map in mapset, sent as if it came from the other server.
    val part = NFByteBuffer(iter.mapset.nextSetBit(0), 0, true, BeeByteBuffer.buildBeeBuffer(1, (b, off, _) => b(off) = 'x'))
    iter.receiveRemoteDataBlocks(new NFGetReduceBlockDataAck(other, iter.iterId, 3, 0, 1, Array(part), null))
    // The ack's single byte stays counted in memory until the iterator drops it.
    assertEquals(1, iter.bytesInMemory.get())
    // Reducer 0 gets 500 of each map's 1000 records, 1500 in all, and the injected block adds
    // none. After draining, bytesInMemory is back to 0.
    assertEquals(3 * 1000 / 2, first + ShuffleTestSupport.countRecords(iter))
    assertEquals(0, iter.bytesInMemory.get())
    assertTrue(part.isBufferFree)
  }
}
