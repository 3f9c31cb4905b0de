package io.zennenex.nightfury.test

import java.io.File

import _root_.io.zennenex.nightfury.{NightFuryConf, ShuffleTestSupport}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/**
  * Job 4: codec none, page-cache buckets (a file for each reducer) and the connection pool,
  * with maps that spill their writer buffer.
  */
class ShuffleOptionsTest {

  @Test
  def uncompressedBucketedShuffleOverPooledConnections(): Unit = {
    // a broken write path leaves the reducers waiting: let them give up soon
    System.setProperty(NightFuryConf.CruxNFRemoteFetchDataTimeout, "20000")
    System.setProperty(NightFuryConf.CruxNFCompressCodec, "none")
    System.setProperty(NightFuryConf.CruxNFPageCacheHappyBucket, "true")
    System.setProperty(NightFuryConf.CruxNFPageCacheHappyBucketFactor, "1")
    System.setProperty(NightFuryConf.CruxNFNettyConnectionPool, "true")
    val counts = ShuffleTestSupport.runSingleModeTest("map=2", "reduce=2", "record=200000", "core=2")
    assertEquals(2, counts.size)
    assertEquals(2 * 200000, counts.sum)
    assertTrue(new File("shuffle_0_0.1").exists())
    assertTrue(!new File("shuffle_0_0.2").exists())
  }
}
