/*
 * Marker trait with no members; its self-type means only NFMessage subclasses can mix it in, as
 * NFErrorMessage and NFVerifyConnectionMsgAck do.
 */
package io.zennenex.nightfury.service

trait NFSessionReplyMessage{
  this : NFMessage =>
}
