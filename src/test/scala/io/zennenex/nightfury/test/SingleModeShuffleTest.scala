/*
 * Runs a single-mode shuffle of 3 maps and 4 reducers and checks that 4 counts come back, summing
 * to 15000 records.
 */
package io.zennenex.nightfury.test

import io.zennenex.nightfury.ShuffleTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test

class SingleModeShuffleTest {

  @Test
  def reducersReadEveryRecordOfEveryMap(): Unit = {
    val counts = ShuffleTestSupport.runSingleModeTest("map=3", "reduce=4", "record=5000", "core=2")
    assertEquals(4, counts.size)
    assertEquals(3 * 5000, counts.sum)
  }
}
