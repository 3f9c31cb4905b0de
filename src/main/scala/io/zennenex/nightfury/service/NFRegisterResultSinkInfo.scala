/*
 * Registers, within a session, a queryId and partitionId pair, tagged NFRegisterResultSink.
 */
package io.zennenex.nightfury.service

class NFRegisterResultSinkInfo(from : NetworkHostPort, sessionId : Long, val queryId : Int, val partitionId : Int)
  extends NFMessage(from, Message.NFRegisterResultSink, sessionId) {
}
