/*
 * Abstract storage base tied to a NightFury instance; subclasses supply File lookup by id.
 */
package io.zennenex.nightfury.storage

import io.zennenex.nightfury.{NFResourceDesc, NFResource, NightFury}

import java.io.File

abstract class NFDiskManager(nightFury: NightFury) {

  def getNFFile(nfJobDesc: NFResourceDesc): NFResource = {
    ???
  }

  protected def getFile(fileId: String): File

}
