/*
 * Asks, within a session, for the files in the given directories; it is tagged
 * NFListDirectFilesMessage.
 */
package io.zennenex.nightfury.service

class NFListDirectoryFilesMessage(from: NetworkHostPort, sessionId : Long, val directories : Array[String])
  extends NFMessage(from, Message.NFListDirectFilesMessage, sessionId) {
}
