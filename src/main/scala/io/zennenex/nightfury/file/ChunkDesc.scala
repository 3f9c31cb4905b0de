/*
 * Mutable record of one chunk; paraIdx and start are excluded from Java serialization.
 */
package io.zennenex.nightfury.file

case class ChunkDesc(@transient var paraIdx: Int, @transient var start: Long, var limit: Int, val extraInfo: String,
                     val xx: java.util.Vector[Int] = new java.util.Vector[Int]())
