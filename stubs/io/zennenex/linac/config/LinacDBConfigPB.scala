/*
 * Stand-in for the Linac native engine's generated service configuration, which cannot be had here.
 * It keeps the builder calls NightFury makes; toByteArray writes both addresses as host and port.
 */
package io.zennenex.linac.config

import java.io.{ByteArrayOutputStream, DataOutputStream}

object LinacDBConfigPB {

  class NetWorkHostPort(val host: String, val port: Int)

  object NetWorkHostPort {
    def newBuilder(): Builder = new Builder

    class Builder {
      private var host: String = ""
      private var port: Int = 0

      def setHost(h: String): Builder = { host = h; this }

      def setPort(p: Int): Builder = { port = p; this }

      def build(): NetWorkHostPort = new NetWorkHostPort(host, port)
    }
  }

  class ServiceConfig(val nfCoordinate: NetWorkHostPort, val nfServer: NetWorkHostPort) {
    def toByteArray: Array[Byte] = {
      val bytes = new ByteArrayOutputStream()
      val out = new DataOutputStream(bytes)
      Seq(nfCoordinate, nfServer).foreach { hp => out.writeUTF(hp.host); out.writeInt(hp.port) }
      out.close()
      bytes.toByteArray
    }
  }

  object ServiceConfig {
    def newBuilder(): Builder = new Builder

    class Builder {
      private var nfCoordinate: NetWorkHostPort = _
      private var nfServer: NetWorkHostPort = _

      def setNfCoordinate(h: NetWorkHostPort): Builder = { nfCoordinate = h; this }

      def setNfServer(h: NetWorkHostPort): Builder = { nfServer = h; this }

      def build(): ServiceConfig = new ServiceConfig(nfCoordinate, nfServer)
    }
  }
}
