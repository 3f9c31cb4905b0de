/*
 * Handles group requests on the coordinator. A create request gets a fresh group id, which is sent
 * back asynchronously with the request's session id. A destroy request passes its id to the group
 * manager.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.service.{NetworkHostPort, NettyClient}

object DatapipeCoordinatorHelper {
  def init() {
  }

  def handleDatapipeCreate(e: NFCreateDatapipeGroup, self: NetworkHostPort) {
    val nid = DatapipeGroupManager.mallocDatapipeGroupId
    NettyClient.sendAsyncMsg(e.from, new NFCreateDatapipeGroupAck(self, nid, e.sessionId))
  }

  def handleDatapipeDestroy(e: NFDestroyDatapipeGroup, self: NetworkHostPort) {
     DatapipeGroupManager.destroyDatapipeGroupId(e.datapipeGroupId)
  }
}
