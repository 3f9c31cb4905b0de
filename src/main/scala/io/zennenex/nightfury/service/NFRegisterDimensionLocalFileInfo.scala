/*
 * Registers, within a session, a distributeTableId, a filePath, a length and a partitionId, tagged
 * NFRegisterDimensionLocal.
 */
package io.zennenex.nightfury.service

class NFRegisterDimensionLocalFileInfo(from: NetworkHostPort, sessionId: Long, val distributeTableId: Int, val filePath: String, val length: Int, val partitionId: Int)
  extends NFMessage(from, Message.NFRegisterDimensionLocal, sessionId) {
}
