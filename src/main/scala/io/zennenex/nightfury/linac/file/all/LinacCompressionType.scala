/*
 * Holds eight one-byte compression codes, numbered consecutively from 0x00 (COMPRESSION_AUTO) to
 * 0x07 (COMPRESSION_FSST).
 */
package io.zennenex.nightfury.linac.file.all

object LinacCompressionType {
  val COMPRESSION_AUTO: Byte = 0x00
  val COMPRESSION_UNCOMPRESSED: Byte = 0x01
  val COMPRESSION_CONSTANT: Byte = 0x02
  val COMPRESSION_RLE: Byte = 0x03
  val COMPRESSION_DICTIONARY: Byte = 0x04
  val COMPRESSION_PFOR_DELTA: Byte = 0x05
  val COMPRESSION_BITPACKING: Byte = 0x06
  val COMPRESSION_FSST: Byte = 0x07


}
