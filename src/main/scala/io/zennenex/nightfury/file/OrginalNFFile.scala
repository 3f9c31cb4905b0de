/*
 * Writes an NFFile through a buffered DataOutputStream that open creates and close releases. The
 * companion holds size constants and a main that opens one file for four reduce ids.
 */
package io.zennenex.nightfury.file

import java.io._

class OrginalNFFile(nfFile: NFFile) extends NFFileFormat(nfFile) {

  var output: DataOutputStream = null
  private var currentReduceId = -1

  /**
   * An existing file is deleted and recreated, so each open starts empty; output stays null until
   * this runs, so close must follow open.
   */
  override def open(): NFFileFormat = {
    if (nfFile.file.exists()) {
      nfFile.file.delete()
      nfFile.file.createNewFile()
    } else nfFile.file.createNewFile()
    output = new DataOutputStream(
      new BufferedOutputStream(new FileOutputStream(nfFile.file)))
    this
  }

  override def read(reduceId: Int): Iterator[NFByteBuffer] = ???

  override def write(totalSize: Int, content: Iterator[(Array[Byte], Int, Int)]): Unit = ???

  override def close(): NFFileFormat = {
    output.close()
    this
  }

  /**
   * Reports success without touching the file on disk.
   */
  override def delete(): Boolean = {
    true
  }

  /**
   * Accepts any length, so no size limit is applied here.
   */
  override def canWrite(length: Int): Boolean = {
    true
  }

  override def offerMapTask(mapId: Int): Unit = ???

  override def commitMapTask(mapId: Int, success: Boolean): Unit = ???

  override def startWriteReduceId(mapId: Int, reduceId: Int): Unit = ???

  override def finishWriteReduceId(mapId: Int, reduceId: Int): Unit = ???

  override def fastFreeMemoryIfNeeded(): Unit = ???

  override def finishWrite(): NFFileFormat = ???
}

object OrginalNFFile {

  /**
   * 1 * 1024 * 1024 = 1048576 bytes.
   */
  val reduceUnitSize = 1 * 1024 * 1024

  /**
   * The leading Long keeps 1024 * 1024 * 1024 * 10 = 10737418240 exact, beyond the Int range.
   */
  val fileMaxSize = 1024L * 1024 * 1024 * 10

  def main(args: Array[String]) {
    val reduceNum = 4
    val fakeShuffleId = 1234
    val originFile = new OrginalNFFile(
      new NFFile(fakeShuffleId, new File("/tmp/test"), 0, reduceNum))
    originFile.open()
    for (reduceID <- 0 until reduceNum) {
      s"${reduceID}hahahah".getBytes("utf-8")
      for (i <- 0 until 10) {
      }
    }
    for (reduceID <- 0 until reduceNum) {
      ???
    }
  }
}
