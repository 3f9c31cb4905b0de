/*
 * Defines a one-method callback that receives a value of type T.
 */
package io.zennenex.nightfury.file.ng.concurrent

abstract class Callback[T] {
  def call(arg: T)
}
