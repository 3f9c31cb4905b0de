/*
 * Generator wrapping a four-argument factory that builds an NF-file reader.
 */
package io.zennenex.nightfury.linac

case class LinacNFFileReaderGenerator(func: (Int, String, Boolean, Boolean) => LinacReader) extends LinacReaderGenerator
