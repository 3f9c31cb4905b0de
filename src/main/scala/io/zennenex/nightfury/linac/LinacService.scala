/*
 * Runs a local request server, on a Unix domain socket on Linux and on loopback TCP elsewhere, and
 * reads frames of little-endian fields whose first byte after the length selects a handler from
 * the `handler` table. Open requests register a reader in the shared `readerMap` under a number
 * from `FdGenerator`. Read requests are queued for a pool of reader threads that look that number
 * up, and close requests remove it. Other handlers check whether a file exists or call a static
 * method by name. Every reply is a `LinacMessage` turned into bytes by the channel encoder. `init`
 * must run before any of this, because it binds the socket, starts the reader threads and may
 * start the self-rescheduling `GcTimerTask`.
 */
package io.zennenex.nightfury.linac

import java.io.{File, IOException}
import java.lang.reflect.Modifier
import java.util
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue}

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.epoll.{EpollDomainSocketChannel, EpollEventLoopGroup, EpollServerDomainSocketChannel}
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.unix.DomainSocketAddress
import io.netty.channel._
import io.netty.handler.codec.{ByteToMessageDecoder, MessageToByteEncoder}
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.{NightFury, NightFuryConf}

class GcTimerTask extends TimerTask with Logging {
  override def run(): Unit = {
    try {
      log.info("[Linac Gc Timer] start")
      System.gc()
      // Each run schedules a fresh task, so the collection repeats at every interval; if this call
      // throws, the catch below swallows it and no further run is scheduled.
      NightFury.getInstance().clock.schedule(new GcTimerTask, NightFury.getInstance().linacGcTimerInterval)
    } catch {
      case t: Throwable =>
    }
  }
}

object LinacService extends Logging {
  private val UseAsyncReaderTask = true
  /**
   * Sets how many `Linac-Reader` threads `init` starts; a value that is not an integer makes
   * `toInt` throw when the object is first initialised.
   */
  private val asyncReaderTaskNum = System.getProperty(NightFuryConf.CruxNFAsyncReaderTaskNum, "16").toInt
  private var serverBootstrap: ServerBootstrap = _
  private var isReplay: Boolean = false
  private val EventGroup = if (LinacUtils.isLinux) {
    new EpollEventLoopGroup(System.getProperty(NightFuryConf.CruxNFNettyThreadPoolNumber, "16").toInt)
  } else {
    new NioEventLoopGroup(System.getProperty(NightFuryConf.CruxNFNettyThreadPoolNumber, "16").toInt)
  }
  /**
   * One counter serves all connections, so file numbers start at 0, rise for every open and are
   * never handed out twice while the process lives.
   */
  private val FdGenerator = new AtomicInteger(0)

  /**
   * `tryBind` rewrites this and the port below to the address actually bound.
   */
  private var socketFile = "/tmp/nf.sock"
  private var socketPort = 34634
  private var cf: ChannelFuture = _

  case class LinacFileReaderTask(chc: ChannelHandlerContext, fd: Int, position: Long, length: Int)

  private val fileReaderTaskQueue = new LinkedBlockingQueue[LinacFileReaderTask]()

  /**
   * Has the static `byte[] f(byte[][])` shape that `runFunc` looks up; for example the arguments
   * "ab" and "cd" decode and concatenate to the UTF-8 bytes of "abcd".
   */
  def testJavaStaticFunction(args: Array[Array[Byte]]): Array[Byte] = {
    var s = ""
    for (i <- args.indices) {
      s += new String(args(i), "utf-8")
    }
    s.getBytes("utf-8")
  }

  /**
    * Get the tcp port of the service; not implemented for the domain socket on linux.
    * @return
    */
  def getConnectionString() : String = {
    if (LinacUtils.isLinux) {
      ???
    } else {
      // This is the port `tryBind` settled on, not necessarily 34634.
      s"$socketPort"
    }
  }

  /**
   * Shared by every connection, so any client can read or close a number opened by another.
   */
  val readerMap = new ConcurrentHashMap[Int, LinacReader]()
  /**
   * Every path writes exactly one reply: an exception ack for an unknown number or a failed read,
   * otherwise the bytes from `getFileContent` with the requested length.
   */
  def doReadFileTask(task: LinacFileReaderTask): Unit = {
    try {
      val reader = readerMap.get(task.fd)
      if (reader == null) {
        log.warn("[NightFury-Linac][Thread-%s] Can't find file reader for the request of fd %s"
          .format(Thread.currentThread().getId, task.fd))
        task.chc.writeAndFlush(new LinacExceptionAckMessage(new RuntimeException("Can't find file reader for the request of fd %s"
          .format(task.fd))))
      } else {
        log.debug("[NightFury-Linac][Thread-%s] Read File: %s, position %s, length %s"
          .format(Thread.currentThread().getId, reader.filePath, task.position, task.length))
        val buffer = reader.getFileContent(task.position, task.length)
        task.chc.writeAndFlush(new LinacFileReadAckMessage(buffer, task.length))
      }
    } catch {
      case e: Throwable =>
        if (task != null) {
          task.chc.writeAndFlush(new LinacExceptionAckMessage(e))
        }
        logWarning("[NightFury-Linac] Exception when read file", e)
    }
  }

  /**
   * Indexed by the id byte of each frame; the 26 unset slots stay null and make the decoder skip
   * the frame body.
   */
  val handler = new Array[(ChannelHandlerContext, ByteBuf) => Unit](32)
  handler(0) = openFile
  handler(1) = readFile
  handler(2) = writeFile
  handler(3) = closeFile
  handler(11) = existsFile
  handler(31) = runFunc

  val MEM_FILE_PATTERN = "__orc_([0-9]+)_([0-9]+)".r

  def openFile(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    log.debug("[NightFury-Linac] Open file.")
    // Request body is a little-endian int length followed by that many bytes of file name.
    val byteLen = bb.readIntLE()
    val bytes = new Array[Byte](byteLen)
    bb.readBytes(bytes)
    val fileName = new String(bytes, "us")
    // if file name starts with __orc_, open memory file
    if (fileName.startsWith("__orc_")) {
      fileName match {
        // Only names of the form `__orc_<digits>_<digits>` open a memory reader; any other
        // `__orc_` name throws, and the decoder then answers with an exception ack.
        case MEM_FILE_PATTERN(scanId, taskId) => {
          val reader = new LinacMemoryDataReader(-1, fileName)
          val fd = FdGenerator.getAndIncrement()
          readerMap.put(fd, reader)
          chc.writeAndFlush(new LinacFileOpenAckMessage(fd, reader.getLength))
        }
        case _ => throw new RuntimeException("mem file path error")
      }
    } else {
      val fd = FdGenerator.getAndIncrement()
      val dr = LinacReader.getLinacReader(fd, fileName, false, isReplay)
      readerMap.put(fd, dr)
      chc.writeAndFlush(new LinacFileOpenAckMessage(fd, dr.getLength))
    }
  }

  def closeFile(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    log.debug("[NightFury-Linac] Close file.")
    val fd = bb.readIntLE()
    // An unknown number is ignored, and a close never gets a reply.
    val reader = readerMap.remove(fd)
    if (reader != null) {
      reader.close()
    }
  }

  def readFile(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    log.debug("[NightFury-Linac] Read file.")
    // Body is fd, length, then position, all little-endian, so a full read frame is 4+1+4+4+8 = 21
    // bytes.
    val fd = bb.readIntLE()
    val length = bb.readIntLE()
    val position = bb.readLongLE()
    if (UseAsyncReaderTask) {
      // The reply is sent later by a reader thread, so with several threads read replies can go
      // out in a different order from their requests.
      fileReaderTaskQueue.put(LinacFileReaderTask(chc, fd, position, length))
    } else {
      doReadFileTask(LinacFileReaderTask(chc, fd, position, length))
    }
  }

  def writeFile(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    ???
  }

  def existsFile(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    val byteLen = bb.readIntLE()
    val bytes = new Array[Byte](byteLen)
    bb.readBytes(bytes)
    val fileName = new String(bytes, "us")
    chc.writeAndFlush(new LinacFileExistsMessage(new File(fileName).exists()))
  }

  def runFunc(chc: ChannelHandlerContext, bb: ByteBuf): Unit = {
    // Read function name.
    try {
      val funcNameLen = bb.readIntLE()
      val funcNameBytes = new Array[Byte](funcNameLen)
      bb.readBytes(funcNameBytes)
      val fullFuncName = new String(funcNameBytes)
      // The last dot splits the name, e.g. "a.b.C.f" gives class "a.b.C" and method "f"; a name
      // with no dot makes `substring(0, -1)` throw, which the outer catch reports.
      val token = fullFuncName.split('.')
      val funcName = token(token.size - 1)
      val className = fullFuncName.substring(0, fullFuncName.size - token(token.size - 1).size - 1)

      // Arguments follow as a count and then each one as an int length plus bytes.
      val argsCount = bb.readIntLE()
      val arguments = new Array[Array[Byte]](argsCount)
      for (i <- 0 until argsCount) {
        val argBuffer = new Array[Byte](bb.readIntLE())
        bb.readBytes(argBuffer)
        arguments(i) = argBuffer
      }

      // A new thread per call keeps the event loop free while the method runs; its result or
      // failure is written back from that thread.
      new Thread() {
        setName("JavaStaticFunctionRunner")
        override def run(): Unit = {
          try {
            // loaded without running its static code; only a static byte[] f(byte[][]) is called
            val clazz = Class.forName(className, false, getClass.getClassLoader)
            val method = clazz
              .getDeclaredMethods
              .find(m => m.getName == funcName && Modifier.isStatic(m.getModifiers) &&
                m.getParameterTypes.sameElements(Seq(classOf[Array[Array[Byte]]])) && m.getReturnType == classOf[Array[Byte]]) match {
              case Some(_method) =>
                _method
              case None =>
                throw new RuntimeException("Cannot find method %s".format(funcName))
            }
            method.setAccessible(true)
            // An exception thrown inside the method arrives wrapped by reflection and is reported
            // by the catch below.
            val resultBytes = method.invoke(null, arguments)
            chc.writeAndFlush(new LinacJavaStaticFuncCallMessage(resultBytes.asInstanceOf[Array[Byte]]))
          } catch {
            case t: Throwable =>
              chc.writeAndFlush(new LinacJavaStaticFuncCallMessage(t, 2))
          }
        }
      }.start()

    } catch {
      case t: Throwable =>
        chc.writeAndFlush(new LinacJavaStaticFuncCallMessage(t, 2))
    }
  }

  class ChannelExceptionHandler extends ChannelInboundHandlerAdapter {
    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      cause match {
        case io: IOException => {
          log.debug("[NightFury-Linac] Peer close socket.", io)
        }
        // Non-I/O errors are passed on down the pipeline instead of being handled here.
        case _ => super.exceptionCaught(ctx, cause)
      }
    }
  }

  private def encoder() = new MessageToByteEncoder[Any] {
    override def encode(ctx: ChannelHandlerContext, msg: Any, byteBuf: ByteBuf): Unit = {
      try {
        // Anything that is not a `LinacMessage` produces no bytes, and a failing `write` is only
        // logged.
        msg match {
          case lm: LinacMessage =>
            lm.write(byteBuf)
          case _ =>
        }
      } catch {
        case t: Throwable => log.error("[NightFury] Linac service meet error in encoder.", t)
      }
    }
  }

  private def decoder() = new ByteToMessageDecoder {
    override def decode(ctx: ChannelHandlerContext, byteBuf: ByteBuf, out: util.List[AnyRef]): Unit = {
      var frameEnd = 0
      var handleId = 0
      try {
        // An incomplete frame is left unread, and Netty calls `decode` again when more bytes
        // arrive; the length field counts the whole frame including itself.
        if (byteBuf == null || byteBuf.readableBytes() < 4 ||
          byteBuf.readableBytes() < byteBuf.getIntLE(byteBuf.readerIndex())) {
        } else {
          frameEnd = byteBuf.readerIndex() + byteBuf.getIntLE(byteBuf.readerIndex())
          val msgLength = byteBuf.readIntLE()
          // The id byte is signed, so ids of 128 or more come out negative and, like ids of 32 to
          // 127, throw on the array lookup, landing in the catch below.
          handleId = byteBuf.readByte()
          // 5 is the length field plus the id byte, so skipping `msgLength - 5` moves the reader
          // index to the end of the frame.
          if (handler(handleId) == null) {
            byteBuf.skipBytes(msgLength - 5)
          } else {
            // Handlers read the body and write replies themselves, so nothing is ever added to
            // `out`.
            handler(handleId)(ctx, byteBuf)
          }
        }
      } catch {
        case t: Throwable => log.error("[NightFury] Linac service meet error in decoder.", t)
          // the rest of the frame is dropped; every request but close waits for a reply
          byteBuf.readerIndex(math.max(frameEnd, byteBuf.readerIndex()))
          if (handleId != 3) ctx.writeAndFlush(new LinacExceptionAckMessage(t))
      }
    }
  }

  private def tryBind(tryTime: Int): Unit = {
    try {
      serverBootstrap = new ServerBootstrap()
      serverBootstrap.group(EventGroup)
      if (LinacUtils.isLinux) {
        serverBootstrap.channel(classOf[EpollServerDomainSocketChannel])
          .childHandler(new ChannelInitializer[EpollDomainSocketChannel] {
            override def initChannel(c: EpollDomainSocketChannel): Unit = {
              c.pipeline().addLast(decoder())
              // The encoder has to sit at the head, ahead of the decoder, because replies written
              // through the decoder's context only pass handlers nearer the head.
              c.pipeline().addFirst(encoder())
              c.pipeline().addLast(new ChannelExceptionHandler)
            }
          })
        // Each attempt binds a new address, e.g. attempt 2 uses `/tmp/nf.sock.2` on Linux or port
        // 34636 elsewhere.
        cf = serverBootstrap.bind(new DomainSocketAddress("%s.%s".format(socketFile, tryTime))).sync()
        socketFile = "%s.%s".format(socketFile, tryTime)
        logInfo("[NightFury] Linac Service Bind to domain socket %s".format(socketFile))
      } else {
        serverBootstrap.channel(classOf[NioServerSocketChannel])
          .childHandler(new ChannelInitializer[SocketChannel] {
            override def initChannel(c: SocketChannel): Unit = {
              c.pipeline().addLast(decoder())
              c.pipeline().addFirst(encoder())
              c.pipeline().addLast(new ChannelExceptionHandler)
            }
          })
        cf = serverBootstrap.bind("127.0.0.1", socketPort + tryTime).sync()
        socketPort = socketPort + tryTime
        logInfo("[NightFury] Linac Service Bind to tcp socket %s".format(socketPort))
      }
    } catch {
      case t: Throwable =>
        t.printStackTrace()
        // Clearing `serverBootstrap` is what tells the loop in `init` to try the next address.
        cf = null
        serverBootstrap = null
    }
  }

  def close(): Unit = {
    if (cf != null) {
      // Only the listening channel closes; the event loop group, open connections and reader
      // threads keep running.
      cf.channel().close()
      cf = null
    }
  }

  def init(): Unit = {
    logInfo("[NightFury] Create LinacService.")
    var tryId = 0
    // Attempts use offsets 0 to 99 and stop at the first successful bind.
    while (tryId < 100 && serverBootstrap == null) {
      tryBind(tryId)
      tryId += 1
    }
    if (serverBootstrap == null) {
      throw new RuntimeException("[NightFury] Linac Service Start failed 100 times.")
    }

    // Timely call gc to release temp direct/heap memory.
    if (!isReplay && NightFury.getInstance().linacGcTimerEnable) {
      NightFury.getInstance().clock.schedule(new GcTimerTask, NightFury.getInstance().linacGcTimerInterval)
    }

    if (UseAsyncReaderTask) {
      val threads = new Array[Thread](asyncReaderTaskNum);
      for (i <- threads.indices) {
        threads(i) = new Thread() {
          setName("Linac-Reader-%s".format(i))
          setDaemon(true)
          override def run(): Unit = {
            var task: LinacFileReaderTask = null
            var isStop = false;
            while (!isStop) {
              try {
                // `doReadFileTask` catches everything it meets, so only an interrupt during `take`
                // ends a thread; being daemons, they do not keep the JVM alive.
                task = fileReaderTaskQueue.take()
                doReadFileTask(task)
              } catch {
                case ie: InterruptedException =>
                  isStop = true
              }
            }
          }
        }
        threads(i).start()
      }
    }
  }

  // try to init Linac manually for replay tool
  def main(args: Array[String]): Unit = {
    // Must be set before `init` so that readers open in replay mode and the GC timer is skipped.
    isReplay = true
    init()
    if (LinacUtils.isLinux) {
      println("Domain socket file : %s".format(socketFile))
    } else {
      println("TCP/IP address : 127.0.0.1:%s".format(socketPort))
    }
    println("Linac Service Started")
  }
}
