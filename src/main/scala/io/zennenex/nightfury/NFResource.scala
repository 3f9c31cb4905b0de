/*
 * Base resource that carries its descriptor, with parent and children left null for subclasses to
 * set.
 */
package io.zennenex.nightfury

abstract class NFResource(val desc: NFResourceDesc) {
  protected var parent: NFResource = _
  protected var children: Seq[NFResource] = _
}
