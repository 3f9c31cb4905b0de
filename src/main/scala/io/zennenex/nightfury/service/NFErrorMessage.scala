/*
 * Session reply tagged NFErrorMessage that carries an error text together with its Throwable.
 */
package io.zennenex.nightfury.service

class NFErrorMessage(from : NetworkHostPort, val errorMsg : String, val t : Throwable, sessionId : Long)
  extends NFMessage(from, Message.NFErrorMessage, sessionId)
    with NFSessionReplyMessage
{
}
