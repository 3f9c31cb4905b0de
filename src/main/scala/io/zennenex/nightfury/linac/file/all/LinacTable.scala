/*
 * Pairs a table name with its ordered columns, as produced by LinacTableBuilder.
 */
package io.zennenex.nightfury.linac.file.all

case class LinacTable(tableName: String, columns: Array[LinacColumn])
