/*
 * Runs a Netty server that decodes the bytes arriving on each accepted connection into NFMessage
 * objects and passes every one to the given NFService through putMessage. serve builds a
 * ServerBootstrap on the NettyClient event group and tries to bind. On failure it can move to the
 * next port up, and it returns the host and port actually bound. serverBootstrap and cf hold the
 * running server between serve and close, and both go back to null when startup fails or close
 * runs.
 */
package io.zennenex.nightfury.service

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.SocketChannel
import io.netty.channel._
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging

class NettyChannel(eventHandler: NFService) extends Logging {
    var serverBootstrap: ServerBootstrap = _
    var cf: ChannelFuture = _

    def serve(host: String, port: Int, retryNewPort: Boolean = false): NetworkHostPort = {
        try {
            // 创建服务器
            serverBootstrap = new ServerBootstrap()
            serverBootstrap.group(NettyClient.EventGroup)
            NettyTools.configChannel(serverBootstrap)
            .channel(classOf[NioServerSocketChannel])
            .childHandler(
                new ChannelInitializer[SocketChannel] {
                    // 每来一个连接, 就初始化一个Channel
                    override def initChannel(c: SocketChannel): Unit = {
                        // The decoder is added first so that the handler after it receives decoded
                        // objects; the cast below expects every decoded object to be an NFMessage.
                        c.pipeline().addLast(new ByteToNFMessageDecoder())
                        c.pipeline().addLast(new SimpleChannelInboundHandler[Object] {
                            // 消息处理函数由eventHandler接管
                            override def channelRead0(channelHandlerContext: ChannelHandlerContext, msg: Object): Unit = {
                                eventHandler.putMessage(msg.asInstanceOf[NFMessage])
                            }
                        })
                    }
                }
            )
            // 创建监听
            var p: Int = port
            var isSuccess = false
            var errorCause: Throwable = null
            var time: Int = 1
            // The first attempt always runs, and later ones run only with retryNewPort while time
            // is below the configured maximum. With a maximum of 3 and port 9000, it tries 9000
            // and then 9001, and stops at time 3.
            while (((retryNewPort && (time < NightFury.getInstance().nfServiceStartMaxRetryTimes())) || (time == 1)) && !isSuccess) {
                log.info("Try to bind %s:%s".format(host, p))
                try {
                    errorCause = null;
                    cf = serverBootstrap.bind(host, p).sync()
                } catch {
                    case t: Throwable =>
                        errorCause = t
                }
                // A finished future can still carry a cause, and that counts as a failed bind too.
                if (errorCause == null && cf.cause() != null) errorCause = cf.cause()
                if (errorCause == null) {
                    isSuccess = true
                } else {
                    log.info("Can't bind to %s:%s".format(host, p), errorCause)
                    p += 1
                }
                time += 1
            }
            // The error from the last attempt is the one wrapped here.
            if (!isSuccess) {
                serverBootstrap = null
                cf = null
                throw new RuntimeException("Can't create server, the nearest exception was below", errorCause)
            }
            log.info("Start to listen %s:%s".format(host, p))
            // The wildcard address can't be used by peers to connect, so the local canonical host
            // name is returned with the bound port.
            if (host.equalsIgnoreCase("0.0.0.0"))
                NetworkHostPort.newNetworkHostPort(java.net.InetAddress.getLocalHost.getCanonicalHostName, p)
            else NetworkHostPort.newNetworkHostPort(host, p)
        } catch {
            case e: Throwable =>
                log.warn("Error start nf master", e)
                serverBootstrap = null
                cf = null
                throw e
        }
    }

    /**
     * Only the listening channel is closed; the shared event group keeps running, and a second
     * call, or a call before serve, does nothing.
     */
    def close() {
        if (serverBootstrap != null) {
            cf.channel().close()
            serverBootstrap = null
            cf = null
        }
    }
}
