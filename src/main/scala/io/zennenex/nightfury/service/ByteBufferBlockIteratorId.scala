/*
 * Identifies a block iterator by host and numeric id; equality and hashing ignore the mutable
 * isClosed flag.
 */
package io.zennenex.nightfury.service

case class ByteBufferBlockIteratorId(hostPort: NetworkHostPort, id: Long) {
  var isClosed: Boolean = false
  override def hashCode(): Int = {
    // id.toInt keeps only the low 32 bits, so ids differing above them share hash buckets yet stay
    // unequal.
    hostPort.hashCode() * 31 + id.toInt
  }

  override def equals(o: scala.Any): Boolean = {
    if (o.isInstanceOf[ByteBufferBlockIteratorId]) {
      val oth = o.asInstanceOf[ByteBufferBlockIteratorId]
      oth.hostPort.equals(hostPort) && oth.id == id
    } else {
      false
    }
  }

  override def toString(): String = "Iterator(%s,%s)".format(hostPort, id)
}
