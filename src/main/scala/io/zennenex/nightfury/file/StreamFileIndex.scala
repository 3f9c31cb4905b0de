/*
 * Holds per-entry Long indexes and Int sizes; a length of -1 leaves both arrays null.
 */
package io.zennenex.nightfury.file

case class StreamFileIndex(var length: Int) {
  var indexes = if (length == -1) null else new Array[Long](length)
  var sizes = if (length == -1) null else new Array[Int](length)
}
