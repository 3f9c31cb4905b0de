package io.zennenex.nightfury

import java.util.UUID

import _root_.io.zennenex.nightfury.service._
import _root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.{BeforeClass, Test}

/** The rules the cluster jobs rest on: heartbeat expiry, the replies for ids nobody registered, memory block lookups. */
class ClusterRulesTest {

  @Test
  def serverStaysWhileBeatingAndLeavesAfterThreeMissedBeats(): Unit = {
    val manager = NightFury.getInstance.nfServerManager
    val server = new NetworkHostPort("other-host", 1, UUID.randomUUID())
    (1 to 8).foreach { _ => manager.handleServerHeartbeat(server, 0); Thread.sleep(100) }
    assertTrue(manager.serverMap.containsKey(server))
    val last = System.currentTimeMillis()
    NFTestSupport.waitFor(!manager.serverMap.containsKey(server))
    assertFalse(manager.serverMap.containsKey(server))
    assertTrue(System.currentTimeMillis() - last >= 2 * 100)
  }

  @Test
  def unknownDimensionTableGetsAnEmptyReply(): Unit = {
    assertEquals(0, NFDimensionFileManager.getDimensionLocalFilesInfoFromNFCoord(404).length)
  }

  @Test
  def fileDataOfAnUnknownPathGetsAnErrorReply(): Unit = {
    val nf = NightFury.getInstance
    val session = nf.sessionManager.newSession()
    new NettyClient(nf.nfServerHostport).sendMsg(new NFGetDimensionLocalFileData(nf.nfServerHostport, session.sessionId, "no-such-block"))
    session.wait(5000)
    assertFalse(session.hasError)
    assertTrue(session.getResult.isInstanceOf[NFErrorMessage])
  }

  @Test
  def memoryBlockStaysFoundWhileOtherBlocksRegister(): Unit = {
    val manager = new NFDimensionFileManager(false, new java.util.concurrent.atomic.AtomicBoolean(false))
    manager.registerMemoryBlock(1, "kept", java.nio.ByteBuffer.allocate(1))
    val registering = new Thread(() => (0 until 100000).foreach(i => manager.registerMemoryBlock(2, "b" + i, null)))
    registering.start()
    var misses = 0
    while (registering.isAlive) if (!manager.isInMemory("kept")) misses += 1
    assertEquals(0, misses)
  }
}

object ClusterRulesTest {
  @BeforeClass
  def startCoordinator(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFServerHeartbeatIntervalMS, "100")
    NightFury.newInstance(classOf[TestNFFileAllocator].getName, "localhost", true).init()
  }
}
