/*
 * Stand-in for the Linac native engine's executor, which cannot be had here. The engine fills these
 * maps, keyed by file name, before it opens a file through LinacService; NightFury takes its entry out.
 */
package io.zennenex.linac

import java.util.concurrent.ConcurrentHashMap

import io.zennenex.linac.`type`.LinacLogicalTypePB

object LinacExecutor {
  val shuffleTypesMapping = new ConcurrentHashMap[String, java.util.List[LinacLogicalTypePB.LogicalType]]()
  val dumpPathsConfigMapping = new ConcurrentHashMap[String, String]()
  val metricsUpdateFuncMapping = new ConcurrentHashMap[String, Int => Unit]()
}
