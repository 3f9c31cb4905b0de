package io.zennenex.nightfury

import java.io.{BufferedInputStream, ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, EOFException, File, RandomAccessFile}

import _root_.io.netty.buffer.Unpooled
import _root_.io.zennenex.nightfury.file.StreamNFFileIndex
import _root_.io.zennenex.nightfury.io.{ByteBufInputStream, LinacSnappyCompressCodec, MemBuffer, NFShuffleChunk}
import _root_.io.zennenex.nightfury.service.{ByteBufferBlockIteratorId, NetworkHostPort}
import org.junit.Assert.{assertArrayEquals, assertEquals, assertFalse, assertNotSame, assertSame, assertThrows}
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

/** The rules the shuffle jobs rest on: codec round trip, bucket count, the sweeps' expiry. */
object ShuffleRulesTest {
  @BeforeClass def createInstance(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxNFPageCacheHappyBucketFactor, "4")
    NightFury.newInstance(null, "localhost", true)
  }
}

class ShuffleRulesTest {

  @Test
  def snappyStreamReadsBackWhatWasWrittenInSegments(): Unit = {
    val data = new Array[Byte](300 * 1024)
    new java.util.Random(7).nextBytes(data)
    val codec = new LinacSnappyCompressCodec
    val bytes = new ByteArrayOutputStream()
    val out = codec.compressedOutputStream(bytes)
    // written as spills are: several segments, each flushed
    out.write(data, 0, 100000); out.flush()
    out.write(data, 100000, data.length - 100000); out.flush()
    val back = new Array[Byte](data.length)
    new DataInputStream(codec.compressedInputStream(new ByteArrayInputStream(bytes.toByteArray))).readFully(back)
    assertArrayEquals(data, back)
  }

  @Test
  def byteBufStreamReadsShortCountsThenEndOfData(): Unit = {
    // a buffered wrapper asks for more than the three bytes there are
    val in = new BufferedInputStream(new ByteBufInputStream(Unpooled.wrappedBuffer(Array[Byte](1, 2, 3))))
    val back = new Array[Byte](8)
    assertEquals(3, in.read(back, 0, 8))
    assertEquals(-1, in.read(back, 0, 8))
    assertEquals(-1, in.read())
  }

  @Test
  def freedWriterBufferIsClosedBeforeAnotherTaskCanTakeIt(): Unit = {
    var pooledAtClose = true
    val buffer = new MemBuffer(null, null) {
      override def close(): Unit = pooledAtClose = NFShuffleChunk.memPools.asScala.exists(_ eq this)
    }
    buffer.inUse = true
    NFShuffleChunk.freeBufferMemory(buffer)
    NFShuffleChunk.memPools.remove(buffer)
    assertFalse(pooledAtClose)
  }

  @Test
  def oneBucketForEveryFactorReducersAndNeverNone(): Unit = {
    assertEquals(2, NightFury.getInstance.getPchbNumber(10))
    assertEquals(1, NightFury.getInstance.getPchbNumber(3))
  }

  @Test
  def sweepRemovesMarkedAndExpiredElementsEvenWhenTheirCleanupFails(): Unit = {
    val now = NightFury.currentTimeMillis()
    val elems = new java.util.ArrayList(Seq("marked" -> -1L, "old" -> (now - 5000), "fresh" -> now,
      "failing" -> (now - 5000)).asJava)
    var cleaned = List.empty[String]
    NightFury.cleanupTimeoutElementInContainer[(String, Long)](elems.iterator(), _._2, _._1, e => {
      cleaned ::= e._1
      if (e._1 == "failing") throw new RuntimeException("cleanup failed")
    }, 1000)
    assertEquals(List("fresh"), elems.asScala.map(_._1).toList)
    assertEquals(Set("marked", "old", "failing"), cleaned.toSet)
  }

  @Test
  def closedReaderExpiresAfterThreeSecondsWhateverTheTTL(): Unit = {
    val files = new NFServerShuffleFileManager
    val host = NetworkHostPort.newNetworkHostPort("localhost", 1)
    val (open, closed) = (ByteBufferBlockIteratorId(host, 1), ByteBufferBlockIteratorId(host, 2))
    val readers = Seq(open, closed).map(id => files.getReaderIterator(null, id, 5, 0))
    files.closeReaderIterator(closed)
    readers.foreach(_.lastAccessTime = NightFury.currentTimeMillis() - 3500)
    files.cleanupUselessReaderIterator(60000)
    assertSame(readers.head, files.getReaderIterator(null, open, 5, 0))
    assertNotSame(readers(1), files.getReaderIterator(null, closed, 5, 0))
  }

  @Test(timeout = 20000)
  def indexSpillAndLoadFailuresAreThrown(): Unit = {
    val spill = File.createTempFile("index", ".spill", new File("."))
    try {
      val index = new StreamNFFileIndex(2, spill, 2, null)
      index.index(0).indexes = Array(0L, 100L); index.index(0).sizes = Array(100, 50)
      index.index(1).indexes = Array(150L); index.index(1).sizes = Array(20)
      index.spillOutOfMemory()
      assertEquals(150L, index.getIndex(1).indexes.head)
      // cut inside reducer 0's entries, which a load of reducer 1 reads past
      val cut = new RandomAccessFile(spill, "rw"); cut.setLength(10); cut.close()
      index.closeIndex(1)
      assertThrows(classOf[EOFException], () => index.getIndex(1))
      // reducer 0's entry is not in memory: the spill cannot write it
      assertThrows(classOf[NullPointerException], () => index.spillOutOfMemory())
    } finally spill.delete()
  }
}
