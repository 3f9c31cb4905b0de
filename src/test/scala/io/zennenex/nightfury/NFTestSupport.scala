package io.zennenex.nightfury

import java.net.ServerSocket

/**
  * Test helpers: each test class runs in its own JVM, so settings go in as System properties
  * before the instance is created.
  */
object NFTestSupport {

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /** Points the coordinator, server and client ports at free ports of this machine. */
  def useFreePorts(): Unit = {
    System.setProperty(NightFuryConf.CruxNFCoordinatorPort, freePort().toString)
    System.setProperty(NightFuryConf.CruxNFServerDefaultPort, freePort().toString)
    System.setProperty(NightFuryConf.CruxNFClientDefaultPort, freePort().toString)
  }
}
