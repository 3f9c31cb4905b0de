package io.zennenex.nightfury.test

import _root_.io.zennenex.nightfury.{NightFuryConf, ShuffleTestSupport}
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 4: chunked shuffle files (`nf.use.chunk`) with the snappy codec, maps spilling. */
class ChunkModeShuffleTest {

  @Test
  def chunkedSnappyShuffleReadsEveryRecord(): Unit = {
    // a broken write path leaves the reducers waiting: let them give up soon
    System.setProperty(NightFuryConf.CruxNFRemoteFetchDataTimeout, "20000")
    System.setProperty("nf.use.chunk", "true")
    System.setProperty(NightFuryConf.CruxNFCompressCodec, "snappy")
    val counts = ShuffleTestSupport.runSingleModeTest("map=2", "reduce=3", "record=200000", "core=2")
    assertEquals(3, counts.size)
    assertEquals(2 * 200000, counts.sum)
  }
}
