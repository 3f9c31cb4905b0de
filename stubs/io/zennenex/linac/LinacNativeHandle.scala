/*
 * Stand-in for the Linac native engine's JNI handle, which cannot be had here. initService opens a
 * listening socket on loopback in place of the engine's service and returns its port; it serves nothing.
 */
package io.zennenex.linac

import java.net.{InetAddress, ServerSocket}

object LinacNativeHandle {
  @volatile private var socket: ServerSocket = _

  def initService(config: Array[Byte]): Int = synchronized {
    if (socket == null) socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
    socket.getLocalPort
  }
}
