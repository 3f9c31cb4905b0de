/*
 * Shares loaded file chunks among concurrent part readers, keyed by file index and start position.
 * The first reader of a key loads the chunk and publishes it in a CacheState. Later readers of
 * that key wait on the state until it is loaded or failed. Each release decrements the part count
 * set by the loader, and the release that reaches zero removes the entry and frees its buffer
 * through the given function, so reads and releases must be paired per part.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import io.zennenex.nightfury.file.ng.{CacheState, LoadingType}

class FileCache {
  private val map = new ConcurrentHashMap[(Int, Long), CacheState]()

  private val partReadCount = new AtomicLong()
  private val partReleaseCount = new AtomicLong()

  private val loadChunkCount = new AtomicLong()
  private val unloadChunkCount = new AtomicLong()

  override def toString(): String = s"Load ${loadChunkCount.get()} Unload ${unloadChunkCount.get()} " +
    s"ReadTotal ${partReadCount.get()} ReleaseTotal ${partReleaseCount.get()}"

  def getFileChunkForPartRead(paraIdx: Int, stPos: Long, loadFromUnderlying: () => (ByteBuffer, Int)): FileCacheChunk = {
    partReadCount.incrementAndGet()

    val cs = new CacheState(LoadingType.LOADING, null, null)
    // putIfAbsent picks exactly one caller as the loader; every other caller gets the existing
    // state back and waits on it.
    val oldV = map.putIfAbsent((paraIdx, stPos), cs)

    if (oldV == null) {
      val (bb, partCount) = try loadFromUnderlying() catch {
        case t: Throwable =>
          // A failed load leaves no entry, and its waiters wake up and fail too.
          map.remove((paraIdx, stPos))
          cs.synchronized { cs.lt = LoadingType.FAILED; cs.notifyAll() }
          throw t
      }
      loadChunkCount.incrementAndGet()

      cs.synchronized {
        cs.cacheChunk = new FileCacheChunk(stPos, bb)
        cs.lt = LoadingType.LOADED
        cs.partCount = new AtomicInteger(partCount)
        cs.notifyAll()
      }
      cs.cacheChunk
    } else {
      // Another reader is loading this chunk; wait until it is done
      oldV.synchronized {
        // A loop rather than a single wait, so a spurious wakeup cannot return a chunk that is
        // still loading.
        while (oldV.lt == LoadingType.LOADING)
          oldV.wait()
      }
      if (oldV.lt == LoadingType.FAILED)
        throw new java.io.IOException(s"Loading chunk at $stPos of file $paraIdx failed in another reader")
      oldV.cacheChunk
    }
  }

  def releaseChunkPartRead(paraIdx: Int, stPos: Long, releaseFunc: (ByteBuffer) => Unit): Unit = {
    partReleaseCount.incrementAndGet()

    val key = (paraIdx, stPos)
    val cs = map.get(key)
    if (cs == null) {
      throw new RuntimeException("Internal error.")
    } else {
      val res = cs.partCount.decrementAndGet()
      // For example, a chunk loaded with partCount 3 is freed on the third release, and a later
      // read of the same key loads it again.
      if (res == 0) {
        unloadChunkCount.incrementAndGet()

        val v = map.remove(key)
        releaseFunc(v.cacheChunk.buf)
      }
    }
  }
}
