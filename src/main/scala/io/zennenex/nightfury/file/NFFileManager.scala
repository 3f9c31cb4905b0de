/*
 * Keeps one shared NFFileGroup per shuffle id, reached through the NFFileManager singleton, whose
 * getFileGroup finds or lazily creates the group and refreshes its access time on every call.
 */
package io.zennenex.nightfury.file

import java.util.concurrent.ConcurrentHashMap

import io.zennenex.nightfury.NightFury

class NFFileManager {

  val shuffleManager = new ConcurrentHashMap[Any, NFFileGroup]()

  val nightFury = NightFury.getInstance()

  /**
   * An empty byte array serves only as the monitor that serialises group creation.
   */
  private val lock = new Array[Byte](0)

  /**
    * get read fileGroup, creating it on first access
    *
    * @param shuffleId shuffleId
    */
  def getFileGroup(shuffleId: Int, reduceNumber: Int): NFFileGroup = {

    var fg = shuffleManager.get(shuffleId)

    if (fg == null) {
      lock.synchronized {
        // Re-checking inside the lock stops two threads that both missed from each creating a
        // group; reduceNumber is used only here, so later calls with another value get the
        // existing group.
        fg = shuffleManager.get(shuffleId)
        if (fg == null) {
          fg = new NFFileGroup(shuffleId, reduceNumber, nightFury.nfFileAllocator)
          shuffleManager.put(shuffleId, fg)
        }
      }
    }
    fg.flushAccessTime()
    fg
  }

}

object NFFileManager {

  private[this] var nfFileManager: NFFileManager = _

  def getInstance(): NFFileManager = {
    if (nfFileManager == null) {
      this.synchronized {
        if (nfFileManager == null) nfFileManager = new NFFileManager
      }
    }

    nfFileManager
  }

}
