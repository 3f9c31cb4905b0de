package io.zennenex.nightfury.service

import io.zennenex.nightfury.ShuffleInfo

/**
 * Callers may omit cleanupFunc, so implementations can receive it as null.
 */
abstract class ShuffleServerChooser(shuffleInfo: ShuffleInfo) {
  /**
    * @param cleanupFunc if the server is not eligible for choosing, we invoke this function
    */
  def getNextShuffleServer(cleanupFunc: ShuffleServerStatus => Unit = null): ShuffleServerStatus

  def getShuffleServerStatus(networkHostPort: NetworkHostPort): ShuffleServerStatus

  def getAllServerStatus(): Iterator[ShuffleServerStatus]

  def dumpServerStatus(): String

  def getAvailableServerCount(): Int
}
