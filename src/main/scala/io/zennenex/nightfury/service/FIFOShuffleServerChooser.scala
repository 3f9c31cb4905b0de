/*
 * Picks which shuffle server an iterator should fetch from next. Construction filters the
 * shuffle's servers, dropping the local host when the local-data shortcut is on. It puts the
 * remaining servers in random order, wraps each in a ShuffleServerStatus, and records it in both a
 * lookup map and a working list. getNextShuffleServer walks the list and prunes servers that have
 * run out of data. The map keeps every server for status queries.
 */
package io.zennenex.nightfury.service

import java.util
import java.util.HashMap

import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.ShuffleInfo
import io.zennenex.nightfury.NightFury

import scala.collection.JavaConverters._

class FIFOShuffleServerChooser(shuffleInfo: ShuffleInfo, iter: ShuffleIteratorWithId)
        extends ShuffleServerChooser(shuffleInfo) with Logging {

    val serverList = new util.ArrayList[ShuffleServerStatus]()
    var shuffleServerMap: HashMap[NetworkHostPort, ShuffleServerStatus] = new HashMap[NetworkHostPort, ShuffleServerStatus]()

    /**
     * A server is usable only if it still has data and no request in flight.
     */
    @inline def isServerAvaiable(ss: ShuffleServerStatus) = {
        ss.hasMoreShuffleData && !ss.getInFlight
    }

    // Scans from the tail; servers without more data are cleaned up and dropped from the list
    @inline def getNextShuffleServer(cleanupFunc: (ShuffleServerStatus) => Unit = null): ShuffleServerStatus = {
        var res: ShuffleServerStatus = null
        // Scanning backwards lets serverList.remove(i) run without shifting entries still to be
        // visited. Example: [A, B, C] with C busy, B finished and A free. C is skipped, B is
        // cleaned up and removed, and A is returned, leaving [A, C].
        var i = serverList.size() - 1
        while (i >= 0 && res == null) {
            val sss = serverList.get(i)
            if (isServerAvaiable(sss)) {
                res = sss
            }
            else if (!sss.hasMoreShuffleData) {
                // finishedness
                if (cleanupFunc != null) {
                    cleanupFunc(sss)
                }
                serverList.remove(i)
            }
            // else Busy, continue to iterate
            i -= 1
        }
        res
    }

    override def getAllServerStatus() = {
        shuffleServerMap.asScala.iterator.map {
            case (_, status) => status
        }
    }

    override def getShuffleServerStatus(networkHostPort: NetworkHostPort): ShuffleServerStatus = {
        shuffleServerMap.get(networkHostPort)
    }

    override def dumpServerStatus(): String = {
        // Lists only servers with a request currently in flight.
        shuffleServerMap.values().asScala.filter(_.getInFlight).mkString("[", ", ", "]")
    }

    /**
     * Counts servers not yet pruned, so busy servers are included.
     */
    override def getAvailableServerCount(): Int = serverList.size()

    {
        // Randomising the order spreads iterators across servers, since the scan always starts
        // from the list's tail.
        val randomShuffleServer = NightFury.randomizeInPlace(shuffleInfo.servers.asScala.filter(s => {
            // if shortcut local read, we should not fetch data from localhost
            !ByteBufferBlockIteratorCommon.LocalDataShortcut || !s.equals(NightFury.getInstance().nfServerHostport)
        }).map(s => new ShuffleServerStatus(s, iter)).toArray)
        randomShuffleServer.foreach(s => {
            shuffleServerMap.put(s.hostPort, s)
            serverList.add(s)
        })
    }
    log.info("[NightFury] %s will fetch data from %s server(s)".format(iter.getBlockIteratorId, serverList.size()))
}
