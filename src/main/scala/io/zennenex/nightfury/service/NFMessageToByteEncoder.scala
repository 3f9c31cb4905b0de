/*
 * Netty encoder that writes each outgoing `NFMessage` into the outbound buffer using the shared
 * `NFMessage.serializeMsg` format.
 */
package io.zennenex.nightfury.service

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToByteEncoder

class NFMessageToByteEncoder extends MessageToByteEncoder[NFMessage] {
  override def encode(channelHandlerContext: ChannelHandlerContext, message: NFMessage, byteBuf: ByteBuf): Unit = {
    NFMessage.serializeMsg(byteBuf, message)
  }
}
