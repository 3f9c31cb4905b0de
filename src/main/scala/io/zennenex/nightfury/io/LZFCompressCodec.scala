/*
 * Wraps streams in LZF compression; output ends its current block on every flush, so flushed data
 * is decodable at once.
 */
package io.zennenex.nightfury.io

import java.io.{InputStream, OutputStream}

import com.ning.compress.lzf.{LZFInputStream, LZFOutputStream}

class LZFCompressCodec extends CompressCodec {
  override def compressedOutputStream(s: OutputStream): OutputStream =
    new LZFOutputStream(s).setFinishBlockOnFlush(true)

  override def compressedInputStream(s: InputStream): InputStream = new LZFInputStream(s)
}
