package io.zennenex.nightfury.service

import java.io.InvalidClassException
import java.util.concurrent.ConcurrentLinkedQueue

import io.netty.buffer.{ByteBuf, Unpooled}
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

object UDFMessageTest {
  val ran = new ConcurrentLinkedQueue[String]()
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
  }

  @Test
  def readObjectTakesErrorsAndRefusesOtherClasses(): Unit = {
    val bb = Unpooled.buffer()
    NFMessage.writeObject(bb, new IllegalStateException("kept"))
    assertEquals("kept", NFMessage.readObject[Throwable](bb).getMessage)
    NFMessage.writeObject(bb, new java.io.File("x"))
    try {
      NFMessage.readObject[AnyRef](bb)
      fail("a java.io.File should be refused")
    } catch {
      case _: InvalidClassException =>
    }
  }
}
