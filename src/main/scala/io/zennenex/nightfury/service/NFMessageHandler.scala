/*
 * Base type for handlers that match only some message types.
 */
package io.zennenex.nightfury.service

abstract class NFMessageHandler {
  def handle: PartialFunction[NFMessage, Unit]
}
