/*
 * Thread-safe names for host-port ids. putName returns the previous name or null, and resolveName
 * gives None when no name is set.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentHashMap

object NetworkHostPortResolver {
  private val map = new ConcurrentHashMap[NetworkHostPort, String]
  def putName(id: NetworkHostPort, name: String): String = map.put(id, name)

  def resolveName(id: NetworkHostPort): Option[String] = Option(map.get(id))
}
