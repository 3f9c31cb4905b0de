/*
 * Asks to verify the connection from the sender to the target endpoint to; it carries no session.
 */
package io.zennenex.nightfury.service

class NFVerifyConnectionMsg(from : NetworkHostPort, val to : NetworkHostPort)
  extends NFMessage(from, Message.NFVerifyConnection, -1L) {

}
