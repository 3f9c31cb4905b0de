/*
 * Immutable record pairing a paraIdx and start offset with a part count.
 */
package io.zennenex.nightfury.file

case class ChunkStat(paraIdx: Int, start: Long, partCount: Int)
