/*
 * Carries an array of DimensionFileInfo records, tagged NFGetDimensionLocalFileInfoAck, under the
 * requesting session id.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.DimensionFileInfo

class NFGetDimensionLocalFileInfoAck(from: NetworkHostPort, sessionId: Long, val fileInfo: Array[DimensionFileInfo])
  extends NFMessage(from, Message.NFGetDimensionLocalFileInfoAck, sessionId) {
}
