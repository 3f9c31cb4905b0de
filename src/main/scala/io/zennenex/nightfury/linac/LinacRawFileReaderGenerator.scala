/*
 * Generator wrapping a three-argument factory, without replay, that builds a raw-file reader.
 */
package io.zennenex.nightfury.linac

case class LinacRawFileReaderGenerator(func: (Int, String, Boolean) => LinacReader) extends LinacReaderGenerator
