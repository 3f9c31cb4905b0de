package io.zennenex.nightfury.service

case class ReadBlockInfo(mapId: Int, readBytes: Long, hosts: NetworkHostPort, isLocal: Boolean) {
  override def toString(): String =
    // Local blocks print "localhost" and omit the hosts value.
    if (isLocal) {
      "Block-%s(localhost):%s".format(mapId, readBytes)
    } else {
      "Block-%s(%s):%s".format(mapId, hosts, readBytes)
    }
}
