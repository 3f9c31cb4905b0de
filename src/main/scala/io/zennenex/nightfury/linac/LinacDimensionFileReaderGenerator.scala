/*
 * Generator wrapping a four-argument factory that builds a dimension-file reader.
 */
package io.zennenex.nightfury.linac

case class LinacDimensionFileReaderGenerator(func: (Int, String, Boolean, Boolean) => LinacReader) extends LinacReaderGenerator
