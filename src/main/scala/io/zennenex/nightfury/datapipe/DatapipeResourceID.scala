package io.zennenex.nightfury.datapipe

/**
  * The unique id used to identify the broadcast resource on scheduler and receiver. For different across-stage
  * transfer, just make sure this uniqKey is globally unique in the app
  * @param uniqKey key
  */
case class DatapipeResourceID(uniqKey: Array[Byte]) {
  /**
   * Overridden because case class equality on an Array field compares references, not contents.
   */
  override def hashCode(): Int = {
    var hash: Int = 1
    var i: Int = 0
    while (i < uniqKey.length) {
      // Bytes are sign-extended, e.g. key [1, 2] hashes to (1*31+1)*31+2 = 994.
      hash = hash * 31 + uniqKey(i)
      i += 1
    }
    hash
  }

  override def equals(o: Any): Boolean = {
    o match {
      case that: DatapipeResourceID =>
        if (that eq this) {
          true
        } else if (that.uniqKey.length != uniqKey.length) {
          false
        } else {
          var res: Boolean = true
          var i: Int = 0
          while (i < that.uniqKey.length && res) {
            if (uniqKey(i) != that.uniqKey(i)) {
              res = false
            }
            i += 1
          }
          res

        }
      case _ => false
    }
  }
}
