/*
 * Abstract base for user-defined messages: subclasses write themselves with writeToBuf, rebuild
 * with readFromBuf given the sender, and act in run.
 */
package io.zennenex.nightfury.service

import io.netty.buffer.ByteBuf

abstract class NFUDFMessageWithAck extends NFMessage(UnknownHostPort, Message.NFUDFMessageWithAck, -1L) {
  var isAck: Boolean = false
  var t: Throwable  = null
  def writeToBuf(b : ByteBuf) : Unit
  def readFromBuf(from : NetworkHostPort, b : ByteBuf) : Unit
  def run() : Unit
}
