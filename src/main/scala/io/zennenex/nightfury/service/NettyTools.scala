/*
 * Sets the receive-buffer allocator and byte-buffer allocator held by NettyClient on any given
 * Netty bootstrap.
 */
package io.zennenex.nightfury.service

import io.netty.bootstrap.AbstractBootstrap
import io.netty.channel.ChannelOption

object NettyTools {

  @inline
  def configChannel[T <: AbstractBootstrap[T, _]](b: T): T = {
    b.option(ChannelOption.RCVBUF_ALLOCATOR, NettyClient.RecvByteBufAllocator)
    b.option(ChannelOption.ALLOCATOR, NettyClient.PooledMemPoolAllocator)
    // Netty's option mutates the bootstrap in place, so returning it allows chaining.
    b
  }

}
