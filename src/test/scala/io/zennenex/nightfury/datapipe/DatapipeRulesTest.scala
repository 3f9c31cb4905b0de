/*
 * Checks datapipe rules on one in-process node. It covers messages that make a round trip through
 * the serializer and deserializer registered for their message id, and reader iterators that are
 * closed early or whose server-side reader throws. The companion's @BeforeClass starts a single
 * node on free ports before any test, so every test talks to that node's own server through
 * nfServerHostport. Readers come from TestReaders, whose payload(i) and closeRequests counter are
 * shared by every test in the JVM.
 */
package io.zennenex.nightfury.datapipe

import io.netty.buffer.Unpooled
import io.zennenex.nightfury.{NFTestSupport, NightFury}
import io.zennenex.nightfury.service.{Message, NFMessage}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object DatapipeRulesTest {
  @BeforeClass def start(): Unit = {
    NFTestSupport.useFreePorts()
    NightFury.newInstance(null, "localhost", true)
    NightFury.getInstance.init()
  }
}

class DatapipeRulesTest {
  private def self = NightFury.getInstance.nfServerHostport

  /**
   * Serializes into a fresh buffer whose first int is the message id. That id is read off and
   * checked first, so the deserializer for that id starts where it would after the frame's id.
   */
  private def roundTrip(m: NFMessage, id: Message.Value): NFMessage = {
    val bb = Unpooled.buffer()
    NFMessage.Serializer(id.id)(m, bb)
    assertEquals(id.id, bb.readInt())
    NFMessage.DeSerializer(id.id)(bb)
  }

  /** True once the iterator holds no connection to any of its servers. */
  private def noClientLeft(it: DatapipeReaderIterator[_]) = it.serverStatusMap.values.asScala.forall(_.isFirstMessage())

  @Test
  def responseIsCompressedPastTheFactorAndComesBackWhole(): Unit = {
    // payload(1) is 10 bytes and payload(2) is 40005, so one response stays under 32768 and one
    // goes over. Only the larger comes back with dataTobeDeser set.
    for (i <- Seq(1, 2)) {
      val m = new NFDatapipeGroupSendResponse(self, 7, 0, false, null, new BytesSerde(TestReaders.payload(i)))
      m.serByteBuf()
      val r = roundTrip(m, Message.NFDatapipeGroupSendResponse).asInstanceOf[NFDatapipeGroupSendResponse]
      assertEquals(TestReaders.payload(i).length > 32768, r.dataTobeDeser != null)
      val resp = r.genResponse()
      resp.deSerByteBuf()
      assertArrayEquals(TestReaders.payload(i), resp.response)
    }
  }

  @Test
  def requestKeepsANonAsciiFactoryName(): Unit = {
    val name = "lecteur.Fábrica"
    val r = roundTrip(new NFDatapipeGroupSendRequest(self, name, DatapipeResourceID(Array[Byte](3)), 9, 2, new CountRequest(5)),
      Message.NFDatapipeGroupSendRequest).asInstanceOf[NFDatapipeGroupSendRequest]
    assertEquals(name, r.factoryName)
    assertEquals((9L, 2), (r.datapipeGroupId, r.readerId))
    // The expected bytes are a leading 1 followed by CountRequest(5)'s big-endian int.
    // CountingReaderFactory reads that leading byte as 1 for a request and 0 for a close request.
    assertArrayEquals(Array[Byte](1, 0, 0, 0, 5), r.reqBinary)
  }

  @Test
  def closingMidStreamReleasesTheServersReader(): Unit = {
    val dc = TestReaders.client(classOf[CountingReaderFactory], 5)
    val it = dc.getReader
    assertTrue(it.hasNext)
    assertArrayEquals(TestReaders.payload(1), it.next())
    it.close()
    assertFalse(it.hasNext)
    assertTrue(noClientLeft(it))
    // The server releases its reader on its own schedule. The test polls for up to 5 seconds until
    // a close request has arrived and the resource manager no longer holds reader 0, and only then
    // asserts.
    val deadline = System.currentTimeMillis() + 5000
    def released = TestReaders.closeRequests.get() > 0 &&
      NightFury.getInstance.datapipeResourceManager.getDatapipeReader(dc.getId(), 0) == null
    while (!released && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(1, TestReaders.closeRequests.get())
    assertNull(NightFury.getInstance.datapipeResourceManager.getDatapipeReader(dc.getId(), 0))
  }

  @Test
  def readersErrorComesOutOfHasNext(): Unit = {
    val it = TestReaders.client(classOf[FailingReaderFactory], 3).getReader
    try {
      it.hasNext
      fail("hasNext should throw the reader's error")
    } catch {
      // The server reader's exception reaches the caller from hasNext with its own message. After
      // that, hasNext is false and no connection to any server is left.
      case e: IllegalStateException => assertEquals("reader broke", e.getMessage)
    }
    assertFalse(it.hasNext)
    assertTrue(noClientLeft(it))
  }
}
