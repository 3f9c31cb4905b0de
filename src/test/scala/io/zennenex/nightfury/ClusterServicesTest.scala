package io.zennenex.nightfury

import java.io.File
import java.nio.file.Files

import _root_.io.zennenex.nightfury.service._
import _root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConversions._

/**
  * Jobs 9, 10, 11 and 15: this JVM is the coordinator, a second JVM a server with the native
  * service on, which registers a dimension file and a memory block and a result sink.
  */
class ClusterServicesTest {
  import ClusterServicesTest._

  @Test
  def job09DirectoryListingComesBackPerServerHost(): Unit = {
    val metas = LocalFileManager.requestFileInfo(Array(dir.getAbsolutePath, new File(dir, "none").getAbsolutePath))
    assertEquals(1, metas.length)
    assertEquals(List("other.txt", "table5.dat"), metas(0).fileInfo.map(new File(_).getName).sorted.toList)
  }

  @Test
  def job09ListingWorkersStopOnShutdown(): Unit = {
    val manager = new LocalFileManager()
    manager.start()
    manager.shutdown()
    manager.threads.foreach(_.join(2000))
    assertTrue(manager.threads.forall(!_.isAlive))
  }

  @Test
  def job10ClientClosedBeforeAnySendClosesItsChannel(): Unit = {
    val client = new NettyClient(peerServer, false)
    client.close()
    assertTrue(client.f.channel().closeFuture().await(2000))
  }

  @Test
  def job10DimensionInfosAndBytesComeFromTheServerHoldingThem(): Unit = {
    val nf = NightFury.getInstance
    val infos = NFDimensionFileManager.getDimensionLocalFilesInfoFromNFCoord(5)
    val bytes = infos.map { info =>
      val holder = NetworkHostPort(info.from)
      assertEquals(peerServer, holder)
      val session = nf.sessionManager.newSession()
      new NettyClient(holder).sendMsg(new NFGetDimensionLocalFileData(nf.nfServerHostport, session.sessionId, info.filePath))
      session.wait(5000)
      new String(session.getResult.asInstanceOf[Array[Byte]])
    }
    assertEquals(List("dimension file bytes", "block bytes"), bytes.toList)
  }

  @Test
  def job11ResultSinkRegistrationIsAcked(): Unit = {
    assertEquals("sink acked", peerLines.last)
  }

  @Test
  def job15NativeServicePortRidesInHeartbeats(): Unit = {
    val port = peerLines.head.stripPrefix("Init linac native service on port: ").toInt
    assertEquals(port, NightFury.getInstance.nfServerManager.serverMap.get(peerServer).linacPort)
  }
}

object ClusterServicesTest {
  var dir: File = _
  var peer: NFTestSupport.Peer = _
  var peerLines: List[String] = _
  var peerServer: NetworkHostPort = _

  @BeforeClass
  def startCluster(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFServerHeartbeatIntervalMS, "200")
    dir = Files.createTempDirectory(new File(".").toPath, "dim").toFile
    Files.write(new File(dir, "table5.dat").toPath, "dimension file bytes".getBytes)
    Files.write(new File(dir, "other.txt").toPath, "other".getBytes)
    val nf = NightFury.newInstance(classOf[TestNFFileAllocator].getName, "localhost", true)
    nf.init()
    peer = new NFTestSupport.Peer(Seq(NightFuryConf.LinacNativeServiceEnable + "=true"),
      "services", new File(dir, "table5.dat").getAbsolutePath)
    peerLines = peer.linesUntil("sink ")
    NFTestSupport.waitFor(nf.nfServerManager.serverMap.size == 2)
    peerServer = nf.nfServerManager.serverMap.keySet.find(_ != nf.nfServerHostport).get
  }

  @AfterClass
  def stopCluster(): Unit = {
    if (peer != null) peer.stop()
    dir.listFiles().foreach(_.delete())
    dir.delete()
  }
}
