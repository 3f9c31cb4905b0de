/*
 * Asks, within a session, for the file info of one distributeTableId.
 */
package io.zennenex.nightfury.service

class NFGetDimensionLocalFileInfo(from: NetworkHostPort, sessionId: Long, val distributeTableId: Int)
  extends NFMessage(from, Message.NFGetDimensionLocalFileInfo, sessionId) {
}
