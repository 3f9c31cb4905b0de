package io.zennenex.nightfury

import java.io.{IOException, InvalidClassException}
import java.util.UUID

import _root_.io.netty.buffer.Unpooled
import _root_.io.zennenex.nightfury.service._
import _root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator
import org.junit.Assert.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.{BeforeClass, Test}

/** Bar arguments of the caller's that carry a date. */
class DatedBarArguments extends ArgodbBarMessageArguments(1, "test") {
  val at = new java.util.Date(0)
}

/** The rules the cluster jobs rest on: heartbeat expiry and the replies for ids nobody registered. */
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
  def messageObjectStreamsBringThrowablesBackAndRefuseOtherClasses(): Unit = {
    val self = NightFury.getInstance.nfServerHostport
    def roundTrip(m: NFMessage): NFMessage = {
      val bb = Unpooled.buffer()
      NFMessage.Serializer(m.ordinal)(m, bb)
      assertEquals(m.ordinal, bb.readInt())
      NFMessage.DeSerializer(m.ordinal)(bb)
    }
    val t = new IllegalStateException("failed", new IOException("disk"))
    t.addSuppressed(new RuntimeException("also"))
    val back = roundTrip(new NFErrorMessage(self, "error", t, 7)).asInstanceOf[NFErrorMessage].t
    assertEquals(Seq("disk", "also"), Seq(back.getCause.getMessage, back.getSuppressed.head.getMessage))
    assertThrows(classOf[InvalidClassException], () => roundTrip(new ArgodbBarMessage(self, 8, new DatedBarArguments)))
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
