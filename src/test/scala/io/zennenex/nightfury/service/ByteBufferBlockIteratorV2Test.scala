package io.zennenex.nightfury.service

import _root_.io.zennenex.nightfury.ShuffleTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 5: the stage-aware reader yields every record of every map, for each stage attempt. */
class ByteBufferBlockIteratorV2Test {

  @Test
  def readsEveryRecordOfEveryMapPerStageAttempt(): Unit = {
    ShuffleTestSupport.startCoordinator()
    ShuffleTestSupport.writeShuffle(shuffleId = 3, maps = 3, reduces = 2, records = 200000)
    for (attempt <- 0 to 1) {
      var bytes = 0L
      val rows = (0 until 2).map(r => ShuffleTestSupport.countRecords(
        new ByteBufferBlockIteratorV2(3, r, 1, attempt, n => bytes += n, _ => (), _ => ()))).sum
      assertEquals(3 * 200000, rows)
      assertEquals(s"attempt $attempt", true, bytes > 0)
    }
  }
}
