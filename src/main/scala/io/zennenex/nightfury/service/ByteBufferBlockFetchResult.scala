/*
 * Pairs the host a block fetch came from with its returned buffers, printing every buffer
 * comma-separated.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.file.NFByteBuffer

case class ByteBufferBlockFetchResult(from: NetworkHostPort, results: Array[NFByteBuffer]) {
  override def toString(): String =
    "ByteBufferBlockFetchResult{From %s, results: %s}"
      .format(from, results.mkString(","))
}
