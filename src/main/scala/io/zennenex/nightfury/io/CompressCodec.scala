/*
 * Defines a codec as a pair of stream wrappers and selects one by the codec name configured on the
 * NightFury instance, which is read lazily once.
 */
package io.zennenex.nightfury.io

import java.io.{InputStream, OutputStream}

import io.zennenex.nightfury.NightFury

trait CompressCodec {
  def compressedOutputStream(s: OutputStream): OutputStream

  def compressedInputStream(s: InputStream): InputStream
}

object CompressCodec {
  private lazy val compressCodecName = NightFury.getInstance.NFCompressCodecName

  // A compressed block must fit the reader's 131076-byte buffers.
  val SnappyCompressBlockSize: Int = 64 * 1024

  @inline
  def lzfEnabled = compressCodecName.toLowerCase == "lzf"

  /**
   * The name is lowercased first, so "Snappy" matches "snappy". A name other than none, lzf or
   * snappy throws a MatchError.
   */
  def getCodec(): CompressCodec = {
    compressCodecName.toLowerCase match {
      case "none" => new NoCompressCodec
      case "lzf" => new LZFCompressCodec
      case "snappy" => new LinacSnappyCompressCodec
    }
  }

  /**
   * Returns the Snappy codec whatever name is configured.
   */
  def getSnappyCodec(): CompressCodec = new LinacSnappyCompressCodec

}
