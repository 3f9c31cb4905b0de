package io.zennenex.nightfury

import _root_.io.zennenex.nightfury.service.ByteBufferBlockIterator
import _root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator
import org.junit.Assert.{assertEquals, assertFalse, assertTrue, fail}
import org.junit.Test

import scala.collection.JavaConversions._

/** Job 8: this JVM is the coordinator (connection pool on), a second JVM a server (pool off). */
class ClusterShuffleTest {

  private def rows(reduceId: Int): Int = ShuffleTestSupport.countRecords(new ByteBufferBlockIterator(0, reduceId))

  @Test
  def serverProcessJoinsServesItsMapsAndLeavesWhenStopped(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFServerHeartbeatIntervalMS, "200")
    System.setProperty(NightFuryConf.CruxNFNettyConnectionPool, "true")
    val nf = NightFury.newInstance(classOf[TestNFFileAllocator].getName, "localhost", true)
    nf.init()
    nf.shuffleManager.registerNewShuffleInDriver(0, 3)
    val peer = new NFTestSupport.Peer(Seq(NightFuryConf.CruxNFNettyConnectionPool + "=false"), "maps", "3", "2", "1000")
    try {
      peer.linesUntil("maps done")
      val servers = nf.nfServerManager.serverMap
      NFTestSupport.waitFor(servers.size == 2)
      val peerServer = servers.keySet.find(_ != nf.nfServerHostport)
      assertTrue(s"servers $servers", peerServer.isDefined)
      // Every map was written by the other process, so every block comes over the network.
      assertEquals(3 * 1000, rows(0) + rows(1))

      // This process held none of the data, yet its readers drop the infos when the id goes.
      nf.shuffleManager.unregisterShuffleInDriver(0)
      try { rows(0); fail("an unregistered shuffle should be unknown") } catch {
        case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("Can't find shuffle id 0"))
      }
      ShuffleTestSupport.writeShuffle(shuffleId = 0, maps = 1, reduces = 2, records = 500)
      assertEquals(500, rows(0) + rows(1))

      peer.process.destroyForcibly().waitFor()
      val stopped = System.currentTimeMillis()
      NFTestSupport.waitFor(!servers.containsKey(peerServer.get))
      assertFalse(servers.containsKey(peerServer.get))
      assertTrue(System.currentTimeMillis() - stopped >= 2 * 200)
      assertTrue(servers.containsKey(nf.nfServerHostport))
    } finally peer.stop()
  }
}
