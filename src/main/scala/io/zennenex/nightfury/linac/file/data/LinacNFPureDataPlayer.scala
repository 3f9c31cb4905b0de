/*
 * Replays previously dumped data blocks as the results of successive reads. The constructor splits
 * filePath on commas: the first token, with its first "raw_" removed, names the shuffle, and an
 * optional second token chooses the work directory. Files named block_<shuffle>_<idx> are
 * collected from index 0 up to the first missing index. Each read returns the next block by a
 * counter, and freeing buffers or closing does nothing.
 */
package io.zennenex.nightfury.linac.file.data

import java.io.{File, RandomAccessFile}
import java.nio.ByteBuffer

import io.zennenex.nightfury.linac.file.LinacFile

import scala.collection.mutable.ArrayBuffer

class LinacNFPureDataPlayer(fd: Int, shuffleInfoWithPath: String) extends LinacFile(fd, shuffleInfoWithPath) {
  println("Replay shuffle %s".format(filePath))
  private val tokens = filePath.split(',')
  private val shuffleInfo = tokens(0).replaceFirst("raw_", "")
  /**
   * For example "raw_3_1,plans/p.txt" gives shuffleInfo "3_1" and workDir "plans" when plans/p.txt
   * exists. If it does not, a file with only that name must exist in the current directory, or
   * construction fails.
   */
  private val workDir: File = if (tokens.length > 1) {
    val path = new File(tokens(1))
    if (path.exists)
      path.getParentFile
    else if (!new File(path.getName).exists)
      throw new RuntimeException("Can't find linac plan %s".format(filePath))
    else
      new File(".")
  } else
    new File(".")

  def dumpFile(idx: Int): File = new File(workDir, "block_%s_%s".format(shuffleInfo, idx))

  val blockFiles: ArrayBuffer[File] = new ArrayBuffer[File]()
  // collect the consecutive block files present in the work directory
  locally {
    var i: Int = 0
    var blockFile: File = dumpFile(i)
    while (blockFile.exists()) {
      println("Load file %s".format(blockFile.getPath))
      blockFiles += blockFile
      i += 1
      blockFile = dumpFile(i)
    }
  }
  var readIdx: Int = 0

  /**
   * Position and length are ignored. Each call loads the whole file at readIdx and then advances
   * it, so calls must follow block order.
   */
  override def read(position: Long, length: Int): ByteBuffer = {
    val r = new RandomAccessFile(dumpFile(readIdx), "r")
    println("Read DataBuffer-%s, size: %s".format(readIdx, r.length()))
    val buf = new Array[Byte](r.length().toInt)
    r.readFully(buf)
    r.close()
    readIdx += 1
    ByteBuffer.wrap(buf)
  }

  override def freeByteBuffer(byteBuffer: ByteBuffer): Unit = {}

  override def close(): Unit = {}
}
