/*
 * Wraps the Netty channels to one remote host together with the status that ConnectionPools
 * drives. init() opens the channels through a Bootstrap on the shared client event group,
 * verifyConnection() exchanges a verify message on each channel, and getChannel() hands them out
 * round robin. Status writes take a write lock, while init, verifyConnection and getChannel hold
 * the read lock, so a status change waits for those calls to finish.
 */
package io.zennenex.nightfury.service

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

import io.netty.bootstrap.Bootstrap
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.channel.{Channel, ChannelInitializer}
import io.netty.channel.socket.SocketChannel
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.NConnectionStatus.NConnectionStatus

case class NettyConnection(hostPort: NetworkHostPort, channelNum: Int) extends Logging {
  // Enforces the single-channel setup that ConnectionPools' state handling assumes.
  assert(channelNum == 1, "Internal error, please refine ConnectionPools.getChannel mechanism.")

  /**
   * Count of outstanding borrows: raised by getChannel, lowered by returnChannel.
   */
  private val ref = new AtomicInteger(0)
  private val rrNumber = new AtomicInteger(0)
  private var curChannels: Array[Channel] = new Array[Channel](channelNum)
  @transient
  private var _status: NConnectionStatus = NConnectionStatus.FRESH
  private val lock = new ReentrantReadWriteLock()

  private def ReadState[T](f: => T): T = {
    val rl = lock.readLock()
    rl.lock()
    try {
      f
    } finally {
      rl.unlock()
    }
  }

  private def WriteState[T](f: => T): T = {
    val wl = lock.writeLock()
    wl.lock()
    try {
      f
    } finally {
      wl.unlock()
    }
  }

  def status(): NConnectionStatus = ReadState(_status)

  /**
   * Returns this so callers can chain notifyAll under the same monitor.
   */
  def setStatus(newStatus: NConnectionStatus): NettyConnection = WriteState {
    _status = newStatus
    this
  }

  /**
    * Initialize this connection.
    */
  def init(): NettyConnection = ReadState {
    NFException.WrapConnExceptionAsNFException(hostPort) {
      // Precondition: only a connection not yet connected, or one being re-initialized, may
      // connect.
      assert(status == NConnectionStatus.INITIALIZING ||
        status == NConnectionStatus.FRESH)
      val b = new Bootstrap()
      b.group(NettyClient.EventGroup)
      NettyTools.configChannel(b)
        .channel(classOf[NioSocketChannel])
        .remoteAddress(new InetSocketAddress(hostPort.host, hostPort.port))
        .handler(new ChannelInitializer[SocketChannel] {
          override def initChannel(sh: SocketChannel): Unit = {
            sh.pipeline().addLast(new NFMessageToByteEncoder())
            sh.config().setReuseAddress(true)
            sh.config().setTcpNoDelay(true)
            sh.config().setKeepAlive(true)
            sh.config().setConnectTimeoutMillis(NettyClient.timeout)
          }
        })

      // Slots are emptied before connecting, so a concurrent getChannel returns null, which
      // ConnectionPools treats as a dead channel.
      curChannels = new Array[Channel](channelNum)
      val channels: Array[Channel] = new Array[Channel](channelNum)
      (0 until channelNum).foreach(idx => {
        // sync() blocks until the connect attempt completes; the branches below report an attempt
        // that did not succeed.
        val cf = b.connect().sync()
        if (cf.isSuccess) {
          channels(idx) = cf.channel()
        } else if (!cf.isDone) {
          log.error("[NightFury] Connect to %s in progress!!!".format(hostPort))
          throw new RuntimeException("[NightFury] Connect to %s in progress!!!"
            .format(hostPort))
        } else if (cf.cause() != null) {
          log.error("[NightFury] Connect to %s failed, cause %s"
            .format(hostPort, cf.cause()))
          throw new RuntimeException("[NightFury] Connect to %s failed"
            .format(hostPort), cf.cause())
        }
      })
      // The new channels become visible only after every slot has connected.
      curChannels = channels
      this
    }
  }

  def verifyConnection(): Unit = ReadState {
    NFException.WrapConnExceptionAsNFException(hostPort) {
      // A connection to this server itself is only compared, not verified remotely.
      if (hostPort.matchHostPort(NightFury.getInstance.nfServerHostport)) {
        hostPort == NightFury.getInstance.nfServerHostport
      } else {
        NFException.WrapSendExceptionAsNFException(hostPort) {
          val self = NightFury.getInstance.nfServerHostport
          // This refers to the live array, so nulling a slot below removes that channel from
          // getChannel. A failed check is logged rather than thrown, and ConnectionPools later
          // sees the null channel and reconnects.
          val channels = curChannels
          channels.indices.foreach(idx => {
            val c = channels(idx)
            try {
              NettyClient.sendMessageWithNoVerifyChannelWithReply[NFMessage](c,
                new NFVerifyConnectionMsg(self, hostPort), 10000, hostPort) match {
                case ack: NFVerifyConnectionMsgAck =>
                  NetworkHostPortResolver.putName(ack.from, ack.fromExtraName)
                  // The peer acknowledged a different sender identity, so the channel is dropped.
                  if (ack.to != self) {
                    channels(idx) = null
                    logError(s"Verify connection to $hostPort failed since sender restarted...")
                  } else {
                    logInfo(s"Verify connection to $hostPort succesfully.")
                  }
                case errorMessage: NFErrorMessage =>
                  channels(idx) = null
                  logError(s"Verify connection to $hostPort failed " +
                    s"with message: ${errorMessage.errorMsg}", errorMessage.t)
              }
            } catch {
              case ex: Throwable =>
                logError(s"Verify connection to $hostPort failed with exception:", ex)
                channels(idx) = null
            }
          })
        }
      }
    }
  }

  /**
    * Get channel in round robin way to balance load.
    */
  def getChannel(exceptionWhenNA: Boolean = false): Channel = ReadState {
    ref.incrementAndGet()

    // The counter wraps to negative past Int.MaxValue, and % then gives a negative index. For
    // example, with 3 channels a counter of -4 gives -1, which is shifted to slot 2.
    var idx = rrNumber.getAndIncrement() % channelNum
    if (idx < 0) {
      idx += channelNum
    }
    assert(curChannels != null)

    val ret = curChannels(idx)
    // By default a cleared slot returns null; callers that pass true get an exception instead.
    if (exceptionWhenNA && ret == null) {
      throw new NFConnectTargetException(hostPort,
        s"Cannot get active channel to $hostPort, please retry.", exInSend = false, null)
    }
    ret
  }

  /**
    * User MUST call this method to release the channel.
    */
  def returnChannel(): Unit = {
    ref.decrementAndGet()
  }
}
