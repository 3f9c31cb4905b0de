package io.zennenex.nightfury.service

//for small counter
class IntWrapper(var value: Int) {
  /**
   * Increments in place and returns the same wrapper.
   */
  def selfAdd(): IntWrapper = {
    value += 1
    this
  }
}
