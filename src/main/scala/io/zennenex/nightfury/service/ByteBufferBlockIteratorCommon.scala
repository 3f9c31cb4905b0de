/*
 * Keeps a process-wide registry of shuffle block iterators: a concurrent map from iterator id to
 * iterator, and a second map from shuffle id to that shuffle's collection of iterator ids.
 * Iterators add and drop themselves with the register and unregister calls. Whole shuffles are
 * torn down through their id collection. A timed sweep discards id collections by their last
 * access time. The object also exposes sentinel codes and settings read once from the NightFury
 * instance.
 */
package io.zennenex.nightfury.service

import java.util.Map
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury.{NightFury, NightFuryDebugEnv}
import io.zennenex.nightfury.log.Logging

import scala.collection.JavaConverters._

object ByteBufferBlockIteratorCommon extends Logging {
    val NoData = -1
    val ReadFromLocalData = -2

    /**
     * Lazy, so the host/port is read from the NightFury instance on first use rather than when
     * this object initialises.
     */
    lazy val ServerHostport: NetworkHostPort = NightFury.getInstance().nfServerHostport
    /**
     * The local-data shortcut is on only when both the reader setting and the debug flag are true.
     */
    val LocalDataShortcut = NightFury.getInstance().nfLocalShuffleReader && NightFuryDebugEnv.LOCAL_DATA_READ
    val DetailDebug = NightFury.getInstance().NFCruxRemoteByteBufferIteratorDebug
    val IteratorIdAllocator = new AtomicLong(0)
    val blockIteratorManager = new ConcurrentHashMap[ByteBufferBlockIteratorId, ShuffleIteratorWithId]()

    /**
     * The first lookup takes no lock. The re-check under the lock makes two threads racing on the
     * same new shuffleId share one collection instead of each installing its own.
     */
    def getBlockIteratorIdCollection(shuffleId: Int) = {
        var collection = shuffleId2BlockIteratorIdCollection.get(shuffleId)
        if (collection == null) {
            shuffleId2BlockIteratorIdCollection.synchronized {
                collection = shuffleId2BlockIteratorIdCollection.get(shuffleId)
                if (collection == null) {
                    collection = new ByteBufferBlockIteratorIdCollection
                    shuffleId2BlockIteratorIdCollection.put(shuffleId, collection)
                }
            }
        }
        collection
    }

    def removeBlockIteratorIdCollection(shuffleId: Int): Unit = {
        shuffleId2BlockIteratorIdCollection.remove(shuffleId)
    }

    def containsBlockIteratorIdCollection(shuffleId: Int) = {
        shuffleId2BlockIteratorIdCollection.containsKey(shuffleId)
    }

    def registerShuffleIterator(iter: ShuffleIteratorWithId): Unit = {
        // Rejects duplicate ids only when assertions are enabled; otherwise put silently replaces
        // the earlier iterator.
        assert(!blockIteratorManager.containsKey(iter.getBlockIteratorId))
        blockIteratorManager.put(iter.getBlockIteratorId, iter)
    }

    def unregisterShuffleIterator(iter: ShuffleIteratorWithId): Unit = {
        assert(blockIteratorManager.containsKey(iter.getBlockIteratorId))
        blockIteratorManager.remove(iter.getBlockIteratorId)
    }

    /**
     * Does nothing for an unknown shuffleId. Only V2 iterators get clearAfterAll before removal,
     * and the shuffle's id collection itself is left in its map.
     */
    def removeShuffleIterator(shuffleId: Int) = {
        if (containsBlockIteratorIdCollection(shuffleId)) {
            getBlockIteratorIdCollection(shuffleId).collection.asScala.foreach(id => {
                val blockIterator = blockIteratorManager.get(id)
                if (blockIterator != null) {
                    blockIterator match {
                        case v2: ByteBufferBlockIteratorV2 => v2.clearAfterAll()
                        case _ =>
                    }
                    blockIteratorManager.remove(id)
                }
            })
        }
    }

    def getShuffleIterator(iterId: ByteBufferBlockIteratorId) = {
        blockIteratorManager.get(iterId)
    }

    private val shuffleId2BlockIteratorIdCollection = new ConcurrentHashMap[Int, ByteBufferBlockIteratorIdCollection]

    /**
     * Supplies the sweep with a last-access-time getter, a description for the entry, and a
     * removal action, along with the timeout.
     */
    def cleanupUselessByteBufferBlockIterator(timeout: Long): Unit = {
        NightFury.cleanupTimeoutElementInContainer(
            shuffleId2BlockIteratorIdCollection.entrySet().iterator(),
            (e: Map.Entry[Int, ByteBufferBlockIteratorIdCollection]) => e.getValue.lastAccessTime,
            (e: Map.Entry[Int, ByteBufferBlockIteratorIdCollection]) => {
                s"ByteBufferBlockIteratorCollection:${e.getValue.collection.asScala.mkString(",")}"
            },
            (e: Map.Entry[Int, ByteBufferBlockIteratorIdCollection]) => {
                val collection = e.getValue.collection
                // Every id in the expired collection is dropped from the iterator map before the
                // collection is emptied.
                collection.asScala.foreach(blockIteratorManager.remove(_))
                collection.clear()
            },
            timeout
        )
    }
}
