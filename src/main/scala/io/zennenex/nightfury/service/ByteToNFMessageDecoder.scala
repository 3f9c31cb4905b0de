/*
 * Turns inbound bytes into NFMessage objects for the Netty pipeline through
 * NFMessage.deserializeMsg, which also gets the sender's remote address. A null result adds
 * nothing to the output list. Any error is logged and that frame is dropped.
 */
package io.zennenex.nightfury.service

import java.util

import io.netty.buffer.ByteBuf
import io.netty.channel.{ChannelHandlerContext}
import io.netty.handler.codec.{ ByteToMessageDecoder}
import io.zennenex.nightfury.log.Logging

class ByteToNFMessageDecoder extends ByteToMessageDecoder with Logging {
  override def decode(channelHandlerContext: ChannelHandlerContext, byteBuf: ByteBuf, list: util.List[AnyRef]): Unit = {
    // Saved before decoding, so the catch can jump from the frame's own start however far a failed
    // decode had read.
    val start = byteBuf.readerIndex()
    try {
      val msg = NFMessage.deserializeMsg(
        byteBuf, channelHandlerContext.pipeline().channel().remoteAddress())
      if (msg != null) {
        list.add(msg)
      }
    } catch {
      case throwable: Throwable => log.error("[NightFury] Meet error in ByteToNFMessageDecoder.", throwable)
        // the bad frame is skipped whole, so the next one is read from its length
        byteBuf.readerIndex(start + byteBuf.getInt(start))
    }
  }
}
