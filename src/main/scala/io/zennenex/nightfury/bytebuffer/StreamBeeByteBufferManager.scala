/*
 * Serves byte ranges of a file by reading forward through one lazily opened stream and copying
 * each range into a fresh array. Ranges must be requested in increasing order, since the stream
 * never seeks back.
 */
package io.zennenex.nightfury.bytebuffer

import java.io.{EOFException, File, FileInputStream}
import java.nio.ByteBuffer

class StreamBeeByteBufferManager(file: File) extends BeeByteBufferManager(file) {
  var inputStream: FileInputStream = null
  var currentOffset = 0

  /**
   * Loops because a single read may return fewer bytes than asked. Reaching end of file before the
   * array fills raises an EOFException naming the shortfall.
   */
  private def readFully(bytes: Array[Byte], is: FileInputStream): Unit = {
    var remain = bytes.length
    var len = 0
    var offset = 0
    while (remain > 0) {
      len = is.read(bytes, offset, remain)
      if (len < 0) throw new EOFException("%s ends %s bytes short".format(file, remain))
      offset += len
      remain -= len
    }
  }

  override def malloc(start: Int, length: Int): BeeByteBuffer = {
    if (inputStream == null)
      inputStream = new FileInputStream(file)

    assert(start >= currentOffset, "start:%s, currentOffset:%s".format(start, currentOffset))

    inputStream.skip(start - currentOffset)
    currentOffset = start + length

    val bytes = new Array[Byte](length)
    readFully(bytes, inputStream)

    new BeeMultiByteBufferIns(ByteBuffer.wrap(bytes))
  }

  override def free(): Unit = {}

  override def close(): Unit = {
    try {
      if (inputStream != null)
        inputStream.close()
    } catch {
      case e: Throwable => log.warn("Error happend when close stream", e)
    }
  }
}
