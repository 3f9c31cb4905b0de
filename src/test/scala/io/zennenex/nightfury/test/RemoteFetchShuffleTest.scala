package io.zennenex.nightfury.test

import _root_.io.zennenex.nightfury.{NightFuryConf, ShuffleTestSupport}
import _root_.io.zennenex.nightfury.service.ByteBufferBlockIterator
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/** Job 3: with the local reader off, reducers fetch every block over Netty. */
class RemoteFetchShuffleTest {

  @Test
  def reducersFetchEveryRecordOverNetty(): Unit = {
    System.setProperty(NightFuryConf.CruxNFShuffleLocalReader, "false")
    val counts = ShuffleTestSupport.runSingleModeTest("map=2", "reduce=3", "record=200000", "core=2")
    assertEquals(3, counts.size)
    assertEquals(2 * 200000, counts.sum)
    // read one partition again: its bytes came through NFGetReduceBlockDataAck
    val iter = new ByteBufferBlockIterator(SingleModeTest.ShuffleId, 0)
    assertTrue(ShuffleTestSupport.countRecords(iter) > 0)
    assertTrue(iter.totalReceivedBytesFromNetwork.get() > 0)
  }
}
