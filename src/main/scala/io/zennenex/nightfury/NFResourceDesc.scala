/*
 * Describes a resource by a string id, with equality and hashing redeclared as part of its
 * contract.
 */
package io.zennenex.nightfury

trait NFResourceDesc {
  def getResourceId(): String
  override def hashCode(): Int
  override def equals(o: Any): Boolean
}
