/*
 * Locates a stored part by its first chunk index and byte offset, ordered by chunk index, then
 * offset.
 */
package io.zennenex.nightfury.file

case class ShufflePartDesc(firstChunkIdxInShareArea: Int, startPos: Int) extends Ordering[ShufflePartDesc] with Serializable {
  override def compare(x: ShufflePartDesc, y: ShufflePartDesc): Int = {
    if (x.firstChunkIdxInShareArea < y.firstChunkIdxInShareArea) -1
    else if (x.firstChunkIdxInShareArea > y.firstChunkIdxInShareArea) 1
    else x.startPos - y.startPos
  }
}
