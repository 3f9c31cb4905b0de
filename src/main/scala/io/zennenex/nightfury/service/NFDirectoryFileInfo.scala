/*
 * Carries an array of file name strings, tagged NFFileInfo, under a session id.
 */
package io.zennenex.nightfury.service

class NFDirectoryFileInfo(from: NetworkHostPort, sessionId : Long, val files : Array[String])
  extends NFMessage(from, Message.NFFileInfo, sessionId) {
}
