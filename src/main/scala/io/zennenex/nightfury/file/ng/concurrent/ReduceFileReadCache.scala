/*
 * Keeps one FileCache per file path, shared across the process.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.util.concurrent.ConcurrentHashMap

object ReduceFileReadCache {
  private val map = new ConcurrentHashMap[String, FileCache]()

  def getShuffleCache(filePath: String): FileCache = {
    val fc = new FileCache
    // Concurrent callers for one path all get the first stored cache, and a losing new instance is
    // dropped.
    val oldV = map.putIfAbsent(filePath, fc)
    if (oldV == null) fc
    else oldV
  }

  override def toString(): String = {
    import scala.collection.JavaConverters._
    map.asScala.map { case (k, cache) => s"$k ${cache.toString}" }.mkString("\n")
  }
}
