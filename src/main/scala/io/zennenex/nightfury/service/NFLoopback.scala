package io.zennenex.nightfury.service

abstract class NFLoopback extends NFMessage(
  NetworkHostPort("127.0.0.1", 0, NetworkHostPort.UNKNOWN_UUID), Message.NFLoopback, -1L)
