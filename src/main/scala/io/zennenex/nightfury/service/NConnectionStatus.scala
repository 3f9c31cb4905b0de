/*
 * Connection states, with ids 0 to 4 in declaration order.
 */
package io.zennenex.nightfury.service

object NConnectionStatus extends Enumeration {
  type NConnectionStatus = Value
  val FRESH, INITIALIZING, CONNECTED, CONNECTED_VERIFYING, VERIFIED_CONNECTED = Value

}
