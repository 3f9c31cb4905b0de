package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import io.netty.buffer.{ByteBuf, Unpooled, UnpooledByteBufAllocator}
import io.netty.channel.Channel
import io.netty.channel.embedded.EmbeddedChannel
import io.zennenex.nightfury.{NFTestSupport, NightFury, NightFuryConf}
import org.junit.Assert._
import org.junit.Test

/** The caller's UDF message: run() records its text, or throws when the text starts with "fail". */
class RecordingUdf extends NFUDFMessageWithAck {
  var text = ""
  def writeToBuf(b: ByteBuf): Unit = NFMessage.writeString(text, b)
  def readFromBuf(from: NetworkHostPort, b: ByteBuf): Unit = text = NFMessage.readString(b)
  def run(): Unit = {
    if (text.startsWith("fail")) throw new IllegalStateException(text)
    UDFMessageTest.ran.add(text)
  }
}

/** Classes that are no part of a message: each records when it is built or read. */
class NotAUdf { UDFMessageTest.made.add("built") }
class NotAnError extends Serializable {
  private def readObject(in: java.io.ObjectInputStream): Unit = { in.defaultReadObject(); UDFMessageTest.made.add("read") }
}

object UDFMessageTest {
  val ran = new ConcurrentLinkedQueue[String]()
  val made = new ConcurrentLinkedQueue[String]()

  /** The one node of this JVM, with the connection pool on. */
  lazy val nf: NightFury = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFNettyConnectionPool, "true")
    NightFury.newInstance(null, "localhost", true)
    NightFury.getInstance.init()
    NightFury.getInstance
  }

  /** Puts `conn` in the pool as the connection to its target. */
  def pool(pools: ConnectionPools, conn: NettyConnection): Unit = {
    val f = classOf[ConnectionPools].getDeclaredFields.find(_.getName.endsWith("pools")).get
    f.setAccessible(true)
    f.get(pools).asInstanceOf[java.util.Map[NetworkHostPort, NettyConnection]].put(conn.hostPort, conn)
  }

  /** A connection whose status moves to `moves(n)` just before its n-th status read, as another thread would move it. */
  class MovedConnection(hostPort: NetworkHostPort, moves: Map[Int, NConnectionStatus.Value]) extends NettyConnection(hostPort, 1) {
    private var reads = 0
    override def status(): NConnectionStatus.Value = {
      reads += 1
      moves.get(reads).foreach(setStatus)
      super.status()
    }
  }

  /** A pooled connection that looks alive but whose channel is gone when a send takes it; counts returns. */
  class LostChannelConnection(hostPort: NetworkHostPort) extends NettyConnection(hostPort, 1) {
    val returned = new AtomicInteger
    override def getChannel(exceptionWhenNA: Boolean): Channel =
      if (exceptionWhenNA) throw new IllegalStateException("channel gone") else new EmbeddedChannel()
    override def returnChannel(): Unit = returned.incrementAndGet()
  }
}

class UDFMessageTest {

  @Test
  def runsOnTheTargetAndBringsBackItsError(): Unit = {
    val nf = UDFMessageTest.nf
    def send(text: String): Unit = {
      val m = new RecordingUdf
      m.text = text
      m.from = nf.nfServerHostport
      NettyClient.sendSyncMessageFromClient(nf.nfServerHostport, m, 5000)
    }
    send("hello")
    assertEquals(List("hello"), scala.collection.JavaConverters.collectionAsScalaIterable(UDFMessageTest.ran).toList)
    try {
      send("fail here")
      fail("the target's error should come back")
    } catch {
      case e: Exception =>
        assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null)
          .exists(t => t.isInstanceOf[IllegalStateException] && t.getMessage == "fail here"))
    }
    // a message that can't be written fails at the sender with the writer's error, not by a timeout
    try {
      send(null)
      fail("the writer's error should come back")
    } catch {
      case e: Exception =>
        assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[NullPointerException]))
    }
  }

  private val hp = NetworkHostPort.newNetworkHostPort("localhost", 1)

  @Test
  def framesBuildOnlyTheClassesOfTheirMessages(): Unit = {
    def read(m: Message.Value)(write: ByteBuf => Unit): NFMessage = {
      val bb = Unpooled.buffer()
      NFMessage.writeHostPort(bb, hp)
      bb.writeLong(7L)
      write(bb)
      NFMessage.DeSerializer(m.id)(bb)
    }
    val err = read(Message.NFErrorMessage) { bb =>
      NFMessage.writeString("no data", bb)
      NFMessage.writeObject(bb, new NFGetShuffleDataException(hp, 1, 2, Array(3), "no data", true, new IllegalStateException("x")))
    }.asInstanceOf[NFErrorMessage]
    assertEquals(hp, err.t.asInstanceOf[NFGetShuffleDataException].target)
    assertEquals("x", err.t.getCause.getMessage)
    try {
      read(Message.NFErrorMessage) { bb => NFMessage.writeString("no data", bb); NFMessage.writeObject(bb, new NotAnError) }
      fail("an error message carries a Throwable")
    } catch { case _: Exception => }
    try {
      read(Message.NFUDFMessageWithAck) { bb => bb.writeBoolean(false); bb.writeByte(0); NFMessage.writeString(classOf[NotAUdf].getName, bb) }
      fail("a UDF message names a UDF message class")
    } catch { case _: Exception => }
    assertTrue(UDFMessageTest.made.isEmpty)
  }

  @Test
  def buffersGoBackToTheirAllocator(): Unit = {
    val alloc = new UnpooledByteBufAllocator(false)
    val bb = alloc.heapBuffer()
    val set = new java.util.BitSet()
    set.set(2)
    NFMessage.Serializer(Message.NFGetShuffleInfoAck.id)(new NFGetShuffleInfoAck(hp, 1L, 5, 3, false, Array(hp), set), bb)
    bb.readInt()
    assertEquals(set, NFMessage.DeSerializer(Message.NFGetShuffleInfoAck.id)(bb).asInstanceOf[NFGetShuffleInfoAck].shuffleDataSet)
    bb.release()
    assertEquals(0L, alloc.metric().usedHeapMemory())
    // the datapipe's buffer pool releases what it has no room for
    if (NightFury.getInstance == null) NightFury.newClient()
    val pool = DataTransferByteBufPool.getInstance()
    while (pool.memoryPool.size < DataTransferByteBufPool.MaxByteBufNumber) pool.free(alloc.heapBuffer())
    val extra = alloc.heapBuffer()
    pool.free(extra)
    assertEquals(0, extra.refCnt())
  }

  @Test
  def verifyCallerFollowsWhatAnotherThreadDidMeanwhile(): Unit = {
    val self = UDFMessageTest.nf.nfServerHostport
    // another thread verified it between this caller's two looks: it is used as it is
    val verified = new UDFMessageTest.MovedConnection(self, Map(2 -> NConnectionStatus.VERIFIED_CONNECTED))
    verified.setStatus(NConnectionStatus.CONNECTED)
    val pools = new ConnectionPools()
    UDFMessageTest.pool(pools, verified)
    assertSame(verified, pools.getChannel(self, verify = true, 200))
    // another thread started verifying, then failed: this caller verifies it itself
    val failed = new UDFMessageTest.MovedConnection(self,
      Map(2 -> NConnectionStatus.CONNECTED_VERIFYING, 3 -> NConnectionStatus.CONNECTED))
    failed.setStatus(NConnectionStatus.CONNECTED)
    UDFMessageTest.pool(pools, failed)
    pools.getChannel(self, verify = true, 200)
    assertEquals(NConnectionStatus.VERIFIED_CONNECTED, failed.status())
  }

  @Test
  def aFailedSendGivesThePooledChannelBack(): Unit = {
    val nf = UDFMessageTest.nf
    val conn = new UDFMessageTest.LostChannelConnection(NetworkHostPort.newNetworkHostPort("localhost", NFTestSupport.freePort()))
    conn.setStatus(NConnectionStatus.VERIFIED_CONNECTED)
    UDFMessageTest.pool(nf.connectionPools, conn)
    val msg = new NFServerHeartbeat(nf.nfServerHostport, 0)
    try { NettyClient.sendAsyncMsg(conn.hostPort, msg); fail("the send should fail") } catch { case _: Exception => }
    assertEquals(1, conn.returned.get)
    val session = nf.sessionManager.newSession()
    msg.sessionId = session.sessionId
    try { NettyClient.sendSyncMessage(conn.hostPort, msg, session, 1000); fail("the send should fail") } catch { case _: Exception => }
    assertEquals(2, conn.returned.get)
  }
}
