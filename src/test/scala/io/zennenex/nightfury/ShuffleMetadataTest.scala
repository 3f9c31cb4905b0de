package io.zennenex.nightfury

import _root_.io.zennenex.nightfury.service.ByteBufferBlockIterator
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test

/** Job 6: a map registered without data is skipped; an unknown shuffle id fails. */
class ShuffleMetadataTest {

  @Test
  def emptyMapIsSkippedAndUnknownShuffleFails(): Unit = {
    System.setProperty(NightFuryConf.CruxNFRemoteFetchDataTimeout, "5000")
    val nf = ShuffleTestSupport.startCoordinator()
    ShuffleTestSupport.writeShuffle(shuffleId = 0, maps = 3, reduces = 2, records = 1000, written = Seq(0, 1))
    // map 2 wrote nothing: the host registers it without data
    nf.shuffleManager.localShuffleFileManager.registerMapShuffleInfoToCoord(0, 2, 0, false)
    val rows = (0 until 2).map(r => ShuffleTestSupport.countRecords(new ByteBufferBlockIterator(0, r))).sum
    assertEquals(2 * 1000, rows)

    try {
      new ByteBufferBlockIterator(42, 0)
      fail("an unknown shuffle must not be read")
    } catch {
      case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("Can't find shuffle id 42"))
    }
  }
}

/** A map registration that the coordinator never answers fails instead of passing for done. */
class ShuffleRegistrationTimeoutTest {

  @Test
  def registrationWithoutReplyFails(): Unit = {
    NFTestSupport.useFreePorts()
    val silentCoordinator = new java.net.ServerSocket(0) // takes connections, never answers
    System.setProperty(NightFuryConf.CruxNFCoordinatorPort, silentCoordinator.getLocalPort.toString)
    System.setProperty("nf.shuffle.session.wait.time", "500")
    ShuffleTestSupport.shuffleFiles(31).foreach(_.delete())
    val nf = NightFury.newInstance(classOf[_root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator].getName, "localhost", false)
    nf.init()
    nf.shuffleManager.localShuffleFileManager.getShuffleWriter(31, 0, 1).commit(true)
    try {
      nf.shuffleManager.localShuffleFileManager.registerMapShuffleInfoToCoord(31, 0, 0, true)
      fail("a registration without reply must fail")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("wait time exceed 500ms"))
    }
    ShuffleTestSupport.shuffleFiles(31).foreach(_.delete())
  }
}
