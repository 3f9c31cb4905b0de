/*
 * Runs one datapipe end to end on a single node. It reads four responses through the iterator,
 * checks that the group id came from the coordinator, and waits for the group's destroy line in
 * the captured console output. DatapipeSnappyTest runs the same test again after its @BeforeClass
 * sets the compress codec property to snappy.
 */
package io.zennenex.nightfury.datapipe

import java.io.{ByteArrayOutputStream, PrintStream}

import io.zennenex.nightfury.{NFTestSupport, NightFury, NightFuryConf}
import org.junit.Assert.{assertArrayEquals, assertEquals, assertFalse, assertTrue}
import org.junit.{BeforeClass, Test}

class DatapipeTest {

  @Test
  def iteratorYieldsEveryResponseThenEndsAndDestroysItsGroup(): Unit = {
    NFTestSupport.useFreePorts()
    NightFury.newInstance(null, "localhost", true)
    // The coordinator's threads print to `out`.
    val out = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(out, true))(NightFury.getInstance.init())
    val dc = TestReaders.client(classOf[CountingReaderFactory], 4)
    val it = dc.getReader
    val got = it.toList
    assertEquals(1, DatapipeGroupManager.idAllocator.get()) // the group came from the coordinator
    assertEquals(4, got.size)
    for (i <- 1 to 4) assertArrayEquals(TestReaders.payload(i), got(i - 1))
    assertFalse(it.hasNext)
    val destroyed = s"Destroy datapipe groupid ${dc.getId()}"
    // The group is destroyed after the iterator has ended, not before toList returns, so the test
    // waits for the line. The assert then shows the whole output if the line never appeared.
    NFTestSupport.waitFor(out.toString.contains(destroyed))
    assertTrue(out.toString, out.toString.contains(destroyed))
  }
}

/** The same datapipe with the snappy codec. */
class DatapipeSnappyTest extends DatapipeTest

object DatapipeSnappyTest {
  @BeforeClass def snappy(): Unit = System.setProperty(NightFuryConf.CruxNFCompressCodec, "snappy")
}
