package io.zennenex.nightfury.test

import java.io.{ByteArrayOutputStream, File, PrintStream}

import io.zennenex.nightfury.NFTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test

class SingleModeShuffleTest {

  @Test
  def reducersReadEveryRecordOfEveryMap(): Unit = {
    NFTestSupport.useFreePorts()
    // TestNFFileAllocator appends to ./shuffle_<shuffle>_<file>: drop those of an earlier run.
    new File(".").listFiles().filter(_.getName.startsWith("shuffle_")).foreach(_.delete())
    val out = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(out, true)) {
      SingleModeTest.main(Array("map=3", "reduce=4", "record=5000", "core=2"))
    }
    val counts = "Row number: (\\d+)".r.findAllMatchIn(out.toString).map(_.group(1).toInt).toList
    assertEquals(4, counts.size)
    assertEquals(3 * 5000, counts.sum)
  }
}
