/*
 * Holds a row group's mutable counters and one LinacColumnTag slot per column, left null until
 * assigned.
 */
package io.zennenex.nightfury.linac.file.all

import scala.collection.mutable.ArrayBuffer

case class LinacColumnTag(var blockId: Long, var offset: Long)

class LinacRowGroup(columns: ArrayBuffer[LinacColumn]) {
  var tupleCount: Int = 0
  var rowStart: Int = 0
  val columnTags = new Array[LinacColumnTag](columns.length)
}
