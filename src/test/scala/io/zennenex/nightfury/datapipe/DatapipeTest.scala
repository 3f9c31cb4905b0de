package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.{NFTestSupport, NightFury}
import org.junit.Assert.{assertArrayEquals, assertEquals, assertFalse}
import org.junit.Test

class DatapipeTest {

  @Test
  def iteratorYieldsEveryResponseThenEnds(): Unit = {
    NFTestSupport.useFreePorts()
    NightFury.newInstance(null, "localhost", true)
    NightFury.getInstance.init()
    val it = TestReaders.client(classOf[CountingReaderFactory], 4).getReader
    val got = it.toList
    assertEquals(1, DatapipeGroupManager.idAllocator.get()) // the group came from the coordinator
    assertEquals(4, got.size)
    for (i <- 1 to 4) assertArrayEquals(TestReaders.payload(i), got(i - 1))
    assertFalse(it.hasNext)
  }
}
