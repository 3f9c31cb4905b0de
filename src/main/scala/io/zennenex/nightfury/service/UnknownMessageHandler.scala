/*
 * Logs every message it receives as unsupported by the named service, with its class, session id
 * and sender; no reply is sent.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.log.Logging

class UnknownMessageHandler(serviceName: String) extends NFMessageHandler with Logging {
  override def handle: PartialFunction[NFMessage, Unit] = {
    case unknownMsg: NFMessage =>
      val errorMessage = s"[NightFury] Unsupported message ${unknownMsg.getClass.getSimpleName} in $serviceName, " +
        s"sessionId: ${unknownMsg.sessionId}, from: ${unknownMsg.from.toReadableString}"
      log.error(errorMessage)
  }
}
