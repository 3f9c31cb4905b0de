/*
 * Describes a shuffle output file and derives per-bucket file names beside it.
 */
package io.zennenex.nightfury.file

import java.io.File

object NFFile {
  val EOFFlag = -1
  val ByteBufferLength = Int.MaxValue
  val MaxReduceNumber = 2000000

  def metaFileName(file: File): File = {
    new File(file.getAbsolutePath)
  }

  def dataFileName(file: File): File = {
    file
  }
}

class NFFile(val shuffleId: Int, val file: File, val id: Int, val reduceNumber: Int) {
  import NFFile._

  // Fails with an AssertionError when reduceNumber reaches 2000000.
  assert(reduceNumber < MaxReduceNumber)

  def getPchbFile(bucketId: Int): File = {
    // For example, /tmp/s.dat and bucket 3 give /tmp/s.dat.3.
    new File(file.getAbsolutePath + "." + bucketId)
  }
}
