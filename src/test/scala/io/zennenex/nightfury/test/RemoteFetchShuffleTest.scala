package io.zennenex.nightfury.test

import java.io.{FileNotFoundException, InputStream}

import _root_.io.zennenex.nightfury.{NightFuryConf, ShuffleTestSupport}
import _root_.io.zennenex.nightfury.bytebuffer.BeeByteBuffer
import _root_.io.zennenex.nightfury.file.NFByteBuffer
import _root_.io.zennenex.nightfury.service.{ByteBufferBlockIterator, NFGetReduceBlockDataAck}
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test

/** Job 3: with the local reader off, reducers fetch every block over Netty. */
class RemoteFetchShuffleTest {

  @Test
  def reducersFetchEveryRecordOverNetty(): Unit = {
    System.setProperty(NightFuryConf.CruxNFShuffleLocalReader, "false")
    val counts = ShuffleTestSupport.runSingleModeTest("map=2", "reduce=3", "record=200000", "core=2")
    assertEquals(3, counts.size)
    assertEquals(2 * 200000, counts.sum)
    // read one partition again: its bytes came through NFGetReduceBlockDataAck
    val iter = new ByteBufferBlockIterator(SingleModeTest.ShuffleId, 0)
    assertTrue(ShuffleTestSupport.countRecords(iter) > 0)
    assertTrue(iter.totalReceivedBytesFromNetwork.get() > 0)
  }

  private def part(mapId: Int, partId: Int, end: Boolean, text: String) =
    NFByteBuffer(mapId, partId, end, BeeByteBuffer.buildBeeBuffer(text.length, (b, off, len) => text.getBytes.copyToArray(b, off, len)))

  private def text(in: InputStream) = scala.io.Source.fromInputStream(in).mkString

  @Test
  def bigWindowsTakeTheirLaterPartsOnceAndAServerReadErrorComesBack(): Unit = {
    val props = Seq(NightFuryConf.CruxNFShuffleLocalReader -> "false", NightFuryConf.CruxNFBigWindow -> "true",
      NightFuryConf.CruxNFRemoteFetchBlockMax -> "2", NightFuryConf.CruxNFRemoteFetchDataTimeout -> "10000")
    props.foreach(p => System.setProperty(p._1, p._2))
    try {
      val nf = ShuffleTestSupport.startCoordinator()
      ShuffleTestSupport.writeShuffle(shuffleId = 1, maps = 3, reduces = 2, records = 20000)
      val iter = new ByteBufferBlockIterator(1, 0, false)
      // acks as the server sends them, each closed by EOF, so no request goes out for more
      def ack(parts: NFByteBuffer*): Unit = iter.receiveRemoteDataBlocks(new NFGetReduceBlockDataAck(nf.nfServerHostport,
        iter.iterId, 1, 0, parts.length, (parts :+ NFByteBuffer(-1, 0, true, null)).toArray, null))
      // map 0 is handed over at 2 parts, still open, and its last part comes while it is read
      ack(part(0, 0, false, "a"), part(0, 1, false, "b"))
      assertTrue(iter.hasNext)
      val open = iter.next()
      ack(part(0, 2, true, "c"))
      assertEquals("abc", text(open))
      // map 1 is handed over at 2 parts; its end and a repeated end arrive before it is read
      ack(part(1, 0, false, "d"), part(1, 1, false, "e"), part(1, 2, true, "f"), part(1, 2, true, "f"))
      assertTrue(iter.hasNext)
      assertEquals(3, iter.shuffleDataMap.get(1).receivedBlockSize)
      assertEquals("def", text(iter.next()))
      ack(part(2, 0, true, "g"))
      assertEquals(List("g"), iter.map(text).toList)

      // the server fails to open map 1's file while reading: its error, not a timeout, reaches the reader
      ShuffleTestSupport.shuffleFiles(1).filter(_.getName == "shuffle_1_1.0").foreach(_.delete())
      try {
        ShuffleTestSupport.countRecords(new ByteBufferBlockIterator(1, 0))
        fail("the server's read error should come back")
      } catch {
        case e: RuntimeException => assertTrue(e.toString, e.getCause.isInstanceOf[FileNotFoundException])
      }
    } finally props.foreach(p => System.clearProperty(p._1))
  }
}
