package io.zennenex.nightfury

import _root_.io.zennenex.nightfury.service.{ByteBufferBlockIterator, ByteBufferBlockIteratorCommon, NFMessage, NFService}
import org.junit.Assert.{assertEquals, assertNull, assertTrue}
import org.junit.Test

/** Job 7: cleanupShuffle at once, unregisterShuffleInDriver at the next sweep, the TTL sweeps later, reads keep files. */
class ShuffleCleanupTest {

  private def waitUntil(ms: Long)(cond: => Boolean): Boolean = {
    val end = System.currentTimeMillis() + ms
    while (!cond && System.currentTimeMillis() < end) Thread.sleep(50)
    cond
  }

  private def read(shuffleId: Int) = ShuffleTestSupport.countRecords(new ByteBufferBlockIterator(shuffleId, 0))

  @Test
  def shuffleFilesAndReaderStateAreRemoved(): Unit = {
    System.setProperty(NightFuryConf.CruxNFResourceCleanerCheckInterval, "200")
    System.setProperty(NightFuryConf.CruxNFResourceCleanerTTLMS, "4000")
    System.setProperty(NightFuryConf.CruxNFRemoteFetchDataTimeout, "5000")
    val nf = ShuffleTestSupport.startCoordinator()
    for (id <- 0 to 3) {
      ShuffleTestSupport.writeShuffle(shuffleId = id, maps = 2, reduces = 1, records = 1000)
      assertEquals(2000, read(id))
      assertTrue(ShuffleTestSupport.shuffleFiles(id).nonEmpty)
    }

    assertTrue(nf.shuffleManager.cleanupShuffle(0))
    assertTrue(ShuffleTestSupport.shuffleFiles(0).isEmpty)
    assertTrue(!ByteBufferBlockIteratorCommon.containsBlockIteratorIdCollection(0))

    nf.shuffleManager.unregisterShuffleInDriver(1)
    assertNull(nf.shuffleManager.getShuffleInfo(1, None, nf.nfServerHostport))
    assertTrue("marked files and group go at the next sweep", waitUntil(1500)(ShuffleTestSupport.shuffleFiles(1).isEmpty
      && nf.shuffleManager.localShuffleFileManager.getNFFileGroup(1, -1, false) == null))
    assertTrue(ShuffleTestSupport.shuffleFiles(2).nonEmpty)
    // the id may be registered again; readers must not see the old infos
    ShuffleTestSupport.writeShuffle(shuffleId = 1, maps = 3, reduces = 1, records = 1000)
    assertEquals(3000, read(1))

    // shuffle 3, written with 2 but read every half second, keeps its files and an open reader
    val held = new ByteBufferBlockIterator(3, 0)
    assertTrue("idle files go after the TTL", waitUntil(8000) {
      assertEquals(2000, read(3))
      Thread.sleep(450)
      ShuffleTestSupport.shuffleFiles(2).isEmpty
    })
    Thread.sleep(1000) // the coordinator sweeps on its own timer
    assertTrue(ShuffleTestSupport.shuffleFiles(3).nonEmpty)
    assertEquals(2000, ShuffleTestSupport.countRecords(held))
    assertNull(nf.shuffleManager.getShuffleInfo(2, None, nf.nfServerHostport))
    assertTrue(!ByteBufferBlockIteratorCommon.containsBlockIteratorIdCollection(2))
  }

  @Test
  def aFailedCleanupRoundDoesNotEndTheRounds(): Unit = {
    System.setProperty(NightFuryConf.CruxNFResourceCleanerCheckInterval, "200")
    if (!NightFury.nfEnabled) NightFury.newClient()
    val rounds = new java.util.concurrent.atomic.AtomicInteger
    val service = new NFService(1) {
      def init(): Unit = {}
      protected def handle(event: NFMessage): Unit = {}
      protected def resourceClean(): Unit =
        if (rounds.incrementAndGet() == 1) throw new IllegalStateException("first round fails")
    }
    service.schedulerTask(new service.ResourceCleanerTask, 10)
    assertTrue(waitUntil(3000)(rounds.get >= 2))
  }
}
