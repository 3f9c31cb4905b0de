package io.zennenex.nightfury.linac.file

import java.nio.ByteBuffer

/**
 * Holds a descriptor and path fixed at construction; subclasses implement reading.
 */
abstract class LinacFile(val fd: Int, val filePath: String) {
  /**
   *
   * @param position range from  0 to (fileSize - 1)
   * @param length   range from  1 to file size
   */
  @throws[InterruptedException]
  def read(position: Long, length: Int): ByteBuffer

  def freeByteBuffer(byteBuffer: ByteBuffer): Unit

  def close(): Unit
}
