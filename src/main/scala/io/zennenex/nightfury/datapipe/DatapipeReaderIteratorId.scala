package io.zennenex.nightfury.datapipe

/**
  * Datapipe reader iterator id
  * @param dpId global unique operator id of the reader iterator
  * @param partId partition number of the reader iterator
  */
case class DatapipeReaderIteratorId(dpId: Long, partId: Int) {
  /**
   * Both fields go into the hash so that ids equal under equals hash alike, since they key a
   * ConcurrentHashMap.
   */
  override def hashCode(): Int = dpId.hashCode() * 31 + partId.hashCode()

  override def equals(o: Any): Boolean = {
    o match {
      case that: DatapipeReaderIteratorId => dpId == that.dpId && partId == that.partId
      case _ => false
    }
  }

  override def toString(): String = "DPIterator-%s:%s".format(dpId, partId)
}
