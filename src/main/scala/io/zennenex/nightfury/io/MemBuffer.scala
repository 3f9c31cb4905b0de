/*
 * Pairs compression memory with a shared writer buffer, and inUse marks pool checkout.
 */
package io.zennenex.nightfury.io

case class MemBuffer(compressMemory: CompressMemory, sharedWriterBuffer: SharedWriterBuffer) {
  var inUse = false

  def close(): Unit = {
    sharedWriterBuffer.close()
  }
}
