/*
 * Per-thread counter that get increments before returning, so the first get returns 1.
 */
package io.zennenex.nightfury.service

//for small counter
object ThreadLocalNum {

  val localNum = new ThreadLocal[IntWrapper] {

    override def initialValue = new IntWrapper(0)

    override def get(): IntWrapper = super.get().selfAdd()
  }
}
