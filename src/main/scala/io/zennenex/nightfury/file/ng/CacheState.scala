/*
 * Pairs a chunk's load status (loading, loaded or failed) with its cached chunk and an atomic part
 * count; every field can be replaced in place.
 */
package io.zennenex.nightfury.file.ng

import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.nightfury.file.ng.concurrent.FileCacheChunk
import io.zennenex.nightfury.file.ng.LoadingType.LoadingType

object LoadingType extends Enumeration {
  type LoadingType = Value
  val LOADING = Value
  val LOADED = Value
  val FAILED = Value
}

class CacheState(var lt: LoadingType, var cacheChunk: FileCacheChunk, var partCount:AtomicInteger)
