/*
 * Times one message through several stages. Construction stamps create, and the stage fields cser
 * through cdeser stay -1 until they are set elsewhere. messagefinish then turns them into offsets
 * from create, which toString prints. The message carries no session (-1).
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.NightFury

class NFContrastMessage(from : NetworkHostPort, val id : Int, val packageData : Array[Byte], var isClientToServer : Boolean = true) extends NFMessage(from, Message.NFContrastMessage, -1L) {

  var create : Long = NightFury.currentTimeMillis(true)

  var cser : Long = -1
  var sdeser : Long = -1
  var sreceive : Long = -1
  var sser : Long = -1
  var cdeser : Long = -1
  var cfinish : Long = -1

  var totalLag : Long = -1

  var cserDelay : Long = -1
  var sdeserDelay : Long = -1
  var sreceiveDelay : Long = -1
  var sserDelay : Long = -1
  var cdeserDelay : Long = -1

  /**
   * Stamps cfinish and turns each stage stamp into an offset from create. For example,
   * create=1000, cser=1005, sdeser=1012 and a finish at 1030 give totalLag 30, cserDelay 5 and
   * sdeserDelay 12. A stage still at -1 yields -1 minus create.
   */
  def messagefinish() : Unit = {
    val curr = NightFury.currentTimeMillis(true)
    totalLag = curr - create
    cserDelay = cser - create
    sdeserDelay = sdeser - create
    sreceiveDelay = sreceive - create
    sserDelay = sser - create
    cdeserDelay = cdeser - create

    cfinish = curr
  }

  /**
   * Each stage prints its offset from create and, in parentheses, its gap from the previous stage.
   * With the numbers above, SDESER shows 12(7), and CSER repeats its own offset.
   */
  override def toString: String = {
    "{MSG-%s:%s}, TotalLag:%s, CSER:%s(%s), SDESER:%s(%s), SRECV:%s(%s), SSER:%s(%s), CDESER:%s(%s)".format(from, id, totalLag, cserDelay, cserDelay, sdeserDelay, sdeserDelay - cserDelay, sreceiveDelay, sreceiveDelay - sdeserDelay, sserDelay, sserDelay - sreceiveDelay, cdeserDelay, cdeserDelay - sserDelay)
  }
}
