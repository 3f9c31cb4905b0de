/*
 * Handles system messages for the host given as self: a connection check gets an error or an
 * acknowledgement sent back to its sender, and a session reply is passed to the session manager by
 * its session id.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

class SystemMessageHandler(self: NetworkHostPort) extends NFMessageHandler with Logging {
  override def handle: PartialFunction[NFMessage, Unit] = {
    case verify: NFVerifyConnectionMsg =>
      // A check aimed at another host is answered with an error that keeps the check's sessionId.
      if (verify.to != self) {
        logError(s"NFServer receive mismatch server verify, expect ${verify.to} real ${self}")
        NettyClient.sendAsyncMsg(verify.from, new NFErrorMessage(self,
          s"Original message target ${verify.to} mismatch with real target ${self} from ${verify.from}", null, verify.sessionId), verifyChannel = false)
      } else {
        logInfo(s"NFServer receive succefully server verify: ${self} from ${verify.from}")
        // The acknowledgement carries this host's resolved name, or "N/A" when resolution gives
        // nothing.
        NettyClient.sendAsyncMsg(verify.from, new NFVerifyConnectionMsgAck(self, verify.from, verify.sessionId,
          NetworkHostPortResolver.resolveName(self).getOrElse("N/A")), verifyChannel = false)
      }

    case sessionReply: NFSessionReplyMessage =>
      NightFury.getInstance().sessionManager.actionDone(sessionReply.sessionId, sessionReply)
  }
}
