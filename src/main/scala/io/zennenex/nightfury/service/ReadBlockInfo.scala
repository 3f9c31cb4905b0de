package io.zennenex.nightfury.service

case class ReadBlockInfo(mapId: Int, readBytes: Long, host: NetworkHostPort, isLocal: Boolean) {
  override def toString(): String =
    // Local blocks print "localhost" and omit the host.
    if (isLocal) {
      "Block-%s(localhost):%s".format(mapId, readBytes)
    } else {
      "Block-%s(%s):%s".format(mapId, host, readBytes)
    }
}
