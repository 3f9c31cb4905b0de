package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentLinkedQueue

import io.netty.buffer.{ByteBuf, Unpooled, UnpooledByteBufAllocator}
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
}

class UDFMessageTest {

  @Test
  def runsOnTheTargetAndBringsBackItsError(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFNettyConnectionPool, "true")
    NightFury.newInstance(null, "localhost", true)
    val nf = NightFury.getInstance
    nf.init()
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
}
