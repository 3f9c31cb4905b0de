/*
 * Sends NFMessage values to a remote host and port over Netty, either on channels taken from a
 * shared connection pool or on a new Bootstrap connection, in fire-and-forget and reply-waiting
 * forms. The companion object holds the shared event loop group and configuration flags.
 * channelSendMessage decides between write and writeAndFlush, and handleError logs failures,
 * routes them to the session manager by sessionId and can rethrow them. The reply methods stamp a
 * session id on the message, send it, block on the session, then return its result or throw its
 * cause. A NettyClient instance binds to one target when built, sends through sendMsg, and
 * releases its channel in close.
 */
package io.zennenex.nightfury.service

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.PooledByteBufAllocator
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.zennenex.nightfury.datapipe.DatapipeClientService
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.{NightFury, NightFuryConf}

object NettyClient extends Logging {
  /**
   * The thread count comes from the system property named by
   * NightFuryConf.CruxNFNettyThreadPoolNumber and defaults to 16; a non-numeric value makes toInt
   * throw while the object initializes.
   */
  val EventGroup = new NioEventLoopGroup(System.getProperty(NightFuryConf.CruxNFNettyThreadPoolNumber, "16").toInt)
  /**
   * The arguments are preferDirect true, 64 heap arenas, 64 direct arenas, page size 8192 and max
   * order 11, so each chunk is 8192 << 11 = 16 MiB.
   */
  val PooledMemPoolAllocator = new PooledByteBufAllocator(true, 64, 64, 8192, 11)
  /**
   * The receive buffer size adapts between 1024 and 131072 bytes and starts at 32768.
   */
  val RecvByteBufAllocator = new AdaptiveRecvByteBufAllocator(1024, 32768, 131072)
  val nf = NightFury.getInstance()
  val timeout = nf.NFConnectionTimeoutMS
  val asyncFlushLetency = NightFury.nfSendMessageAsyncFlushLetency
  val useConnectionPool = NightFury.getInstance.NFNettyConnectionPool
  val debugMessage = NightFury.getInstance.nfMessageDebug
  /**
   * Each NettyClient instance takes the next value through getAndIncrement, so ids start at 0 and
   * are not repeated within the process.
   */
  val clientIdAllocator = new AtomicLong(0)

  /**
   * When flushImmediately is false and asyncFlushLetency is positive, the message is only written
   * and stays in the outbound buffer until the channel is flushed; in Netty the returned future
   * does not complete before that flush. With asyncFlushLetency 0, every message is flushed.
   */
  @inline def channelSendMessage(channel: Channel, msg: Any, flushImmediately: Boolean): ChannelFuture = {
    if (flushImmediately) {
      channel.writeAndFlush(msg)
    } else {
      // flush immediately is not required, decide whether to flush the message following configuration
      if (asyncFlushLetency > 0) {
        channel.write(msg)
      } else {
        channel.writeAndFlush(msg)
      }
    }
  }

  /**
   * A negative sessionId means no session is waiting, so the failure is only logged as a warning;
   * otherwise the session gets a RuntimeException that wraps t. The stack is logged at error level
   * only when debugMessage is on.
   */
  private def handleError(sessionId: Long, msg: String, t: Throwable, shouldThrowException: Boolean) = {
    NettyClient.debugMessage match {
      case true => logError(s"Session-${sessionId} handle error ${msg}", t)
      case false =>
    }

    if (sessionId >= 0) {
      NightFury.getInstance.sessionManager.actionError(sessionId, new RuntimeException(msg, t))
    } else {
      logWarning(msg, t)
    }

    if (shouldThrowException) {
      throw t
    }
  }

  /**
   * On the pool path the channel is returned to the pool only from the write listener, so it is
   * never returned while a write is still pending. Without a pool, each call opens a new
   * connection and closes it after its single write. Failures on the event loop are reported
   * through handleError and are not thrown, because the method has already returned.
   */
  def sendAsyncMsg(target: NetworkHostPort, msg: NFMessage, verifyChannel: Boolean = true): Unit = {
    NFException.WrapSendExceptionAsNFException(target) {
      if (useConnectionPool) {
        var cf: ChannelFuture = null
        var c: NettyConnection = null

        try {
          c = NightFury.getInstance.connectionPools.getChannel(target, verify = verifyChannel)
          cf = channelSendMessage(c.getChannel(true), msg, false)
        } catch {
          case e: Throwable =>
            // A channel taken before the send threw goes back to the pool here.
            if (c != null) c.returnChannel()
            handleError(msg.sessionId, "[NightFury] Send message2 %s fail"
              .format(msg.getClass.getSimpleName), e, true)
        } finally {
          // If anything in the try block threw, cf is still null, so the channel is returned once,
          // in the catch block, and not again here.
          if (cf != null) {
            cf.addListener(new ChannelFutureListener {
              override def operationComplete(future: ChannelFuture): Unit = {
                if (future.cause() != null) {
                  handleError(msg.sessionId, "[NightFury] Send message3 %s fail"
                    .format(msg.getClass.getSimpleName), future.cause(), false)
                }
                // The channel goes back to the pool whether the write succeeded or failed.
                c.returnChannel()
              }
            })
          }
        }
      } else {

        var f: ChannelFuture = null
        var cf: ChannelFuture = null

        val b = new Bootstrap
        b.group(EventGroup)
        NettyTools.configChannel(b)
          .channel(classOf[NioSocketChannel])
          .remoteAddress(new InetSocketAddress(target.host, target.port))
          .handler(new ChannelInitializer[SocketChannel]() {
            override def initChannel(sh: SocketChannel) {
              sh.pipeline.addLast(new NFMessageToByteEncoder)
              sh.config().setReuseAddress(true)
              sh.config().setConnectTimeoutMillis(timeout)
            }
          })
        // connect() is not synced, so sendAsyncMsg returns before the connection exists; the send
        // happens in the listener below.
        f = b.connect()
        f.addListener(new ChannelFutureListener {
          override def operationComplete(f: ChannelFuture): Unit = {
            try {
              if (f.isSuccess) {
                // The message is flushed at once because this short-lived channel is closed as
                // soon as the write completes.
                cf = channelSendMessage(f.channel(), msg, true)
              } else {
                handleError(msg.sessionId, "[NightFury] Send message1 %s fail"
                  .format(msg.getClass.getSimpleName), f.cause(), false)
              }
            } catch {
              case _ =>
                handleError(msg.sessionId, "[NightFury] Send message2 %s fail"
                  .format(msg.getClass.getSimpleName), f.cause(), false)
            } finally {
              if (cf != null) {
                cf.addListener(new ChannelFutureListener {
                  override def operationComplete(future: ChannelFuture): Unit = {
                    if (future.cause() != null) {
                      handleError(msg.sessionId, "[NightFury] Send message3 %s fail"
                        .format(msg.getClass.getSimpleName), future.cause(), false)
                    }
                    // The per-message connection is closed after the write completes, whether it
                    // succeeded or failed.
                    f.channel().close()
                  }
                })
              }
            }
          }
        })
      }
    }
  }

  /**
   * The session id must be set before sending so that the reply, or an error from handleError,
   * reaches this session. The cast to the abstract T is unchecked, so a wrong reply type only
   * fails where the caller uses the result.
   */
  def sendMessageWithReply[T <: NFMessage](target: NetworkHostPort, msg: NFMessage,
                                           timeoutMS: Int, verify: Boolean): T = {
    val session = NightFury.getInstance.sessionManager.newSession
    msg.sessionId = session.sessionId
    sendAsyncMsg(target, msg, verify)
    session.wait(timeoutMS)

    if (session.hasError) {
      throw session.getCause
    } else {
      session.getResult.asInstanceOf[T]
    }
  }

  /**
   * Sends on a channel the caller supplies, bypassing the pool and channel verification. The send
   * and the wait are wrapped separately, so exceptions from either are converted for targetInfo.
   */
  def sendMessageWithNoVerifyChannelWithReply[T <: NFMessage](c: Channel, msg: NFMessage,
                                                              timeoutMS: Int,
                                                              targetInfo: NetworkHostPort): T = {
    val session = NightFury.getInstance.sessionManager.newSession
    NFException.WrapSendExceptionAsNFException(targetInfo) {
      msg.sessionId = session.sessionId
      channelSendMessage(c, msg, true)
    }

    NFException.WrapSendExceptionAsNFException(targetInfo) {
      session.wait(timeoutMS)
      if (session.hasError) {
        throw session.getCause
      } else {
        session.getResult.asInstanceOf[T]
      }
    }
  }

  /**
   * The caller must already have stamped nFSession's id on msg, as the assert requires. This
   * method only waits and checks for an error; the result stays in the session for the caller to
   * read.
   */
  def sendSyncMessage(target: NetworkHostPort, msg: NFMessage, nFSession: NFSession,
                      timeoutMS: Int, verify: Boolean = true) = {
    NFException.WrapSendExceptionAsNFException(target) {
      assert(msg.sessionId == nFSession.sessionId)
      if (useConnectionPool) {
        var cf: ChannelFuture = null
        var c: NettyConnection = null

        try {
          c = NightFury.getInstance.connectionPools.getChannel(target, verify)
          // The message is flushed immediately because the caller blocks on the session right
          // after.
          cf = channelSendMessage(c.getChannel(true), msg, true)
        } catch {
          case e: Throwable =>
            if (c != null) c.returnChannel()
            handleError(msg.sessionId, "[NightFury] Send message2 %s fail"
              .format(msg.getClass.getSimpleName), e, true)
        } finally {
          if (cf != null) {
            cf.addListener(new ChannelFutureListener {
              override def operationComplete(future: ChannelFuture): Unit = {
                if (future.cause() != null) {
                  handleError(msg.sessionId, "[NightFury] Send message3 %s fail"
                    .format(msg.getClass.getSimpleName), future.cause(), false)
                }
                c.returnChannel()
              }
            })
          }
        }

        // wait for response
        nFSession.wait(timeoutMS)
        if (nFSession.hasError) {
          // The session's cause is wrapped in a new Exception rather than rethrown as is.
          throw new Exception(nFSession.getCause)
        }
      } else {
        // Only the pooled mode is supported here.
        throw new RuntimeException("Can't enable message sender without connection pool")
      }
    }
  }

  def sendSyncMessageFromClient(target: NetworkHostPort, msg: NFUDFMessageWithAck,
                                timeoutMS: Int): Unit = {
    NFException.WrapSendExceptionAsNFException(target) {
      // A port of -1 is rejected even though the next lines overwrite from with this client's own
      // host and port, so callers must set from beforehand.
      if (msg.from.port == -1) {
        throw new IllegalArgumentException("UDF Message must set \"from\" field")
      }
      // A new session is made here and its result is not returned, so this form only confirms
      // delivery or failure.
      val session = NightFury.getInstance.sessionManager.newSession
      msg.sessionId = session.sessionId
      msg.from = DatapipeClientService.getClientServiceWithInit.getHostport
      log.info("[NightFury] Send udf sync message {%s} to %s".format(msg, target))
      sendSyncMessage(target, msg, session, timeoutMS)
    }
  }

  /**
   * Same as sendSyncMessageFromClient, except the caller supplies the session and can read its
   * result afterwards.
   */
  def sendSyncMessageFromClientWithSession(target: NetworkHostPort, msg: NFUDFMessageWithAck,
                                           session: NFSession, timeoutMS: Int): Unit = {
    NFException.WrapSendExceptionAsNFException(target) {
      if (msg.from.port == -1) {
        throw new IllegalArgumentException("UDF Message must set \"from\" field")
      }
      msg.sessionId = session.sessionId
      msg.from = DatapipeClientService.getClientServiceWithInit.getHostport
      log.info("[NightFury] Send udf sync message {%s} to %s".format(msg, target))
      sendSyncMessage(target, msg, session, timeoutMS)
    }
  }
}

class NettyClient(target: NetworkHostPort, verify: Boolean = true) extends Logging {
  import NettyClient._

  // Reaching the coordinator with verify set to true is refused before any channel is acquired.
  if (target == NightFury.getInstance.nfCoordHostport && verify == true) {
    throw new RuntimeException("Internal error, send message to Coordinator"
      + " while require verified channel.")
  }

  /**
   * f is the connect future (non-pool only), cf is the latest send future, and nc is the pooled
   * connection held until close.
   */
  var f: ChannelFuture = _
  var cf: ChannelFuture = _
  var nc: NettyConnection = _
  private val clientId = clientIdAllocator.getAndIncrement

  if (useConnectionPool) {
    // The pooled channel stays with this instance for every sendMsg call until close returns it.
    nc = NightFury.getInstance().connectionPools.getChannel(target, verify)
  } else {
    val b = new Bootstrap()
    b.group(EventGroup)
    NettyTools.configChannel(b)
      .channel(classOf[NioSocketChannel])
      .remoteAddress(new InetSocketAddress(target.host, target.port))
      .handler(new ChannelInitializer[SocketChannel]() {
        override def initChannel(sh: SocketChannel) {
          sh.pipeline.addLast(new NFMessageToByteEncoder())
          sh.config().setReuseAddress(true)
          // Unlike the per-message path in sendAsyncMsg, this long-lived connection also turns on
          // TCP_NODELAY and keep-alive.
          sh.config().setTcpNoDelay(true)
          sh.config().setKeepAlive(true)
          sh.config().setConnectTimeoutMillis(timeout)
        }
      })
    // sync() blocks the constructor until the connection is made and rethrows the failure if
    // connecting fails.
    f = b.connect().sync();
  }

  def getClientId = clientId

  def sendMsg(msg: NFMessage): Unit = {
    NFException.WrapSendExceptionAsNFException(target) {
      NettyClient.debugMessage match {
        case true =>
          logInfo(s"Send message type ${msg.ordinal}, message: ${msg} to target ${target} through netty...")
        case _ =>
      }

      if (useConnectionPool) {
        try {
          // The channel is not returned here; close does that, so several messages can go over the
          // same pooled channel.
          cf = channelSendMessage(nc.getChannel(true), msg, false)
        } catch {
          case e: Throwable =>
            handleError(msg.sessionId, "[NightFury] Client-%s send message2 %s fail"
                            .format(clientId, msg.getClass.getSimpleName), e, true)
        } finally {
          if (cf != null) {
            cf.addListener(new ChannelFutureListener {
              override def operationComplete(future: ChannelFuture): Unit = {
                if (future.cause() != null) {
                  handleError(msg.sessionId, "[NightFury] Client-%s send message3 %s fail"
                                  .format(clientId, msg.getClass.getSimpleName), future.cause(), false)
                }
              }
            })
          }
        }
      } else {
        if (f != null) {
          try {
            if (f.isSuccess) {
              cf = channelSendMessage(f.channel(), msg, true)
            } else {
              // Passing true makes handleError rethrow, so sendMsg fails to its caller.
              handleError(msg.sessionId, "[NightFury] Client-%s send message1 %s fail"
                              .format(clientId, msg.getClass.getSimpleName), f.cause(), true)
            }
          } catch {
            case _ =>
              handleError(msg.sessionId, "[NightFury] Client-%s send message2 %s fail"
                              .format(clientId, msg.getClass.getSimpleName), f.cause(), true)
          } finally {
            cf.addListener(new ChannelFutureListener {
              override def operationComplete(future: ChannelFuture): Unit = {
                if (future.cause() != null) {
                  handleError(msg.sessionId, "[NightFury] Client-%s send message3 %s fail"
                                  .format(clientId, msg.getClass.getSimpleName), future.cause(), false)
                }
              }
            })
          }
        }
      }
    }
  }

  /**
   * In the non-pool mode the channel is closed at once if no write is pending, or else after the
   * last recorded write completes.
   */
  def close(): Unit = {
    if (useConnectionPool) {
      nc.returnChannel()
    } else {
      if (cf == null || cf.isDone) {
        f.channel().close()
      } else {
        cf.addListener(new ChannelFutureListener {
          override def operationComplete(future: ChannelFuture): Unit = {
            f.channel().close()
          }
        })
      }
    }
  }
}
