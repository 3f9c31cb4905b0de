/*
 * Enumeration of reader kinds used as registry keys.
 */
package io.zennenex.nightfury.linac

object LinacReaderType extends Enumeration {
  type LinacReaderType = Value

  val RawFileReader, NFFileReader, DimensionFileReader, MemoryReader = Value
}
