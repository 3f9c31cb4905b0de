/*
 * Collects a table name and its columns in insertion order, then builds a LinacTable; each setter
 * returns the builder so calls chain.
 */
package io.zennenex.nightfury.linac.file.all

import scala.collection.mutable.ArrayBuffer

class LinacTableBuilder {
  private val columns: ArrayBuffer[LinacColumn] = new ArrayBuffer[LinacColumn]()
  /**
   * This stays null unless init is called before commit.
   */
  private var tableName: String = _

  def init(tableName: String): LinacTableBuilder = {
    this.tableName = tableName
    this
  }

  def addColumn(column: LinacColumn): LinacTableBuilder = {
    columns += column
    this
  }

  def addColumn(name: String, columnType: Byte): LinacTableBuilder = {
    addColumn(new LinacColumn(name, columnType, ExtraTypeInfoType.INVALID_TYPE_INFO))
  }

  def commitAndGetLinacTable(): LinacTable = {
    // toArray copies the columns, so later addColumn calls leave this table unchanged.
    new LinacTable(tableName, columns.toArray)
  }
}
