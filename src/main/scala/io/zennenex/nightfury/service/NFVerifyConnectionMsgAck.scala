/*
 * Session reply to a connection check that carries the target endpoint and a fromExtraName string,
 * and mixes in NFSessionReplyMessage.
 */
package io.zennenex.nightfury.service

class NFVerifyConnectionMsgAck(from : NetworkHostPort, val to : NetworkHostPort,
                               sessionId : Long, val fromExtraName : String)
  extends NFMessage(from, Message.NFVerifyConnectionAck, sessionId)
    with NFSessionReplyMessage
{
}
