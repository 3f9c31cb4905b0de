/*
 * Wraps ArgodbBarMessageArguments in a message tagged ArgodbBarMessage and bound to a session id;
 * toString prints only the arguments.
 */
package io.zennenex.nightfury.service

class ArgodbBarMessage(from : NetworkHostPort, sessionId : Long, val args : ArgodbBarMessageArguments)
  extends NFMessage(from, Message.ArgodbBarMessage, sessionId) {

  override def toString: String = {
    s"ArgodbBarMessage(args=$args)"
  }
}
