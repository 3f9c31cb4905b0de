/*
 * Requests, within a session, the bytes of the file at filePath.
 */
package io.zennenex.nightfury.service

class NFGetDimensionLocalFileData(from: NetworkHostPort, sessionId: Long, val filePath: String)
  extends NFMessage(from, Message.NFGetDimensionLocalFileData, sessionId) {

}
