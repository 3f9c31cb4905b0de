/*
 * Identity codec: both methods return the given stream unchanged, with no compression.
 */
package io.zennenex.nightfury.io

import java.io.{InputStream, OutputStream}

class NoCompressCodec extends CompressCodec {
  override def compressedOutputStream(s: OutputStream): OutputStream = s

  override def compressedInputStream(s: InputStream): InputStream = s
}
