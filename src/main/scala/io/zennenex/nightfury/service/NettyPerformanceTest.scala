/*
 * Runs a loopback round-trip latency benchmark over Netty. main reads options from system
 * properties and builds a shared payload. It then starts one echo server and clientNum clients on
 * local ports, each service on its own thread. Each client sends packageNum messages with ids 0 to
 * packageNum-1. The server stamps and returns each one, and the client records its lag and sends a
 * new message with the same id, so every id keeps circulating. A monitor thread prints each
 * client's worst window lag every five seconds. After ten minutes main closes everything and
 * exits.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.NightFury

class NPTestServer extends NFService {
  var self: NetworkHostPort = _
  val clientMap = new java.util.HashMap[NetworkHostPort, NettyClient]()

  override def init(): Unit = {
    self = this.startServer(NettyPerformanceTest.NettyTestServerAddr, false)
  }

  override protected def handle(event: NFMessage): Unit = {
    event match {
      case m: NFContrastMessage =>
        // If clientMap has no entry for the sender, get returns null, and handleNFContrastMessage
        // then replies through NettyClient.sendAsyncMsg to m.from.
        NettyPerformanceTest.handleNFContrastMessage(m, clientMap.get(m.from), null, false, this.self)
    }
  }

  override protected def resourceClean(): Unit = {

  }
}

/**
 * Holds stats for one message id. minLag/maxLag cover only the current monitor window, while
 * hminLag/hmaxLag keep the extremes across all windows.
 */
case class NPPackageStats(id: Int, var totalTimes: Long, var lastSeenTimes: Long, client: NPTestClient) {
  var totalLag: Long = 0L
  var hminLag: Long = Long.MaxValue
  var hmaxLag: Long = Long.MinValue
  var minLag: Long = Long.MaxValue
  var maxLag: Long = Long.MinValue
  var worstCase: NFContrastMessage = null

  /**
   * Resets only the window fields, so the historical extremes and counters survive across rounds.
   */
  def resetMetrics(): Unit = {
    minLag = Long.MaxValue
    maxLag = Long.MinValue
    worstCase = null
  }

  def hasMsg(): Boolean = totalTimes > 0

  override def toString(): String = {
    if (totalTimes == 0)
      "No package received"
    else
      f"NPS-${id}%s: Lag: ${minLag}%s(${hminLag}%s)-${maxLag}%s(${hmaxLag}%s), Worst:{${if(worstCase == null) "null" else NettyPerformanceTest.verboseMsg(worstCase)}%s}"
  }

  private def getLag(m: NFContrastMessage): Long = m.totalLag

  /**
   * Also bumps the owning client's counters. For example, lags 10, 4 and 12 give min 4 and max 12.
   * After a reset, a lag of 8 sets both to 8, while hminLag stays 4 and hmaxLag stays 12.
   */
  def addPackage(m: NFContrastMessage): Unit = {
    client.totalPackage += 1
    client.totalPackageInWindow += 1
    totalTimes += 1
    lastSeenTimes = m.cfinish

    val lag = getLag(m)
    if (minLag > lag) {
      minLag = lag
      if (hminLag > minLag)
        hminLag = minLag
    }
    if (maxLag < lag) {
      maxLag = lag
      if (hmaxLag < maxLag)
        hmaxLag = maxLag
    }
    // A message becomes worstCase only when its lag is above options.lagVerbose (default 3000) and
    // beats the current worst.
    if (lag > NettyPerformanceTest.options.lagVerbose && (worstCase == null || m.totalLag > worstCase.totalLag))
      worstCase = m
  }
}

class NPTestClient(idx: Int, packageNum: Int, packageSize: Int) extends NFService {
  var self: NetworkHostPort = _
  var client: NettyClient = _
  var letencyMap: Array[NPPackageStats] = _
  var totalPackage: Int = 0
  var totalPackageInWindow: Int = 0

  /**
   * Picks the id with the largest window maxLag. It returns null if the map is empty or the chosen
   * entry has received nothing.
   */
  private def letencyStats: String = {
    var maxLag: NPPackageStats = null
    for (i <- 0 until letencyMap.length) {
      if ((maxLag == null) || (letencyMap(i).maxLag > maxLag.maxLag))
        maxLag = letencyMap(i)
    }
    if (maxLag == null)
      null
    else if (maxLag.hasMsg())
      maxLag.toString
    else
      null
  }

  def printStatsIfHasMsg(): Unit = {
    if (letencyStats ne null)
      println(f"{Client-${idx}%s}, PackgeNum: ${totalPackageInWindow}(${totalPackage}), Stats: ${letencyStats}%s")

    // Resetting after printing starts a fresh window for the next monitor round.
    letencyMap.foreach(_.resetMetrics())
    totalPackageInWindow = 0
  }

  override def init(): Unit = {
    // Each client listens on base port plus idx, so client 0 gets 28889.
    self = this.startServer(NetworkHostPort.newNetworkHostPort("127.0.0.1", NettyPerformanceTest.NettyTestClientBasePort + idx))
    // Needs npServer already initialised, which main ensures by calling startServer before
    // startClients.
    client = new NettyClient(NettyPerformanceTest.npServer.self)
    // Sized from options.packageNum; startClients passes that same value as packageNum, so every
    // sent id indexes into this array.
    this.letencyMap = new Array[NPPackageStats](NettyPerformanceTest.options.packageNum)
    for (i <- 0 until letencyMap.length) {
      letencyMap(i) = NPPackageStats(i, 0, 0, this)
    }
  }

  /**
   * Sends each id only once; later traffic for that id comes from the reply handler.
   */
  def startSendMessage(): Unit = for (idx <- 0 until packageNum) {
    client.sendMsg(new NFContrastMessage(self, idx, NettyPerformanceTest.packageContent, true))
  }

  override protected def handle(event: NFMessage): Unit = {
    event match {
      case m: NFContrastMessage =>
        NettyPerformanceTest.handleNFContrastMessage(m, client, letencyMap, true, this.self)
    }
  }

  override protected def resourceClean(): Unit = {

  }
}

class MonitorThread() extends Thread("NPMonitor") {
  var isClose = false

  def close(): Unit = {
    // The interrupt wakes the monitor from its sleep instead of waiting out the five seconds.
    isClose = true
    interrupt()
  }

  override def run(): Unit = {
    var count = 0;
    while (!isClose) {
      println(f"---------------- Round-${count}%s ------------------")
      NettyPerformanceTest.npClients.foreach(_.printStatsIfHasMsg())
      println
      count += 1;
      Thread.sleep(5000)
    }
  }
}

/**
 * n is the system property name, d the default as a string, and setv parses a value into Options.
 */
case class NettyPerformanceOption(n: String, d: String, setv: String => Unit)

class Options {
  var clientNum = 1
  var packageNum = 1
  var lagVerbose = 3000
  var packageSize = 1024
}

object NettyPerformanceTest {
  val NettyTestServerAddr = new NetworkHostPort("127.0.0.1", 28888, NetworkHostPort.UNKNOWN_UUID)
  val NettyTestClientBasePort = 28889

  val options = new Options
  val optionsMap = Array(
    NettyPerformanceOption("client.num", options.clientNum.toString, (v) => options.clientNum = v.toInt),
    NettyPerformanceOption("client.package.num", options.packageNum.toString, (v) => options.packageNum = v.toInt),
    NettyPerformanceOption("client.package.size", options.packageSize.toString, (v) => options.packageSize = v.toInt),
    NettyPerformanceOption("client.lag.verbose", options.lagVerbose.toString, (v) => options.lagVerbose = v.toInt)).map((v) => (v.n, v)).toMap
  var packageContent:Array[Byte] = _

  var npServer: NPTestServer = _
  var npClients: Array[NPTestClient] = _

  def verboseMsg(m: NFContrastMessage): String = f"<MSG:${m.from}%s[${m.id}%s]> ${m}%s"

  def handleNFContrastMessage(m: NFContrastMessage, client: NettyClient, letencyMap: Array[NPPackageStats], isClient: Boolean, self: NetworkHostPort): Unit = {
    val message = if (isClient) {
      // The client path finishes timing and records the lag. It then builds a new message for the
      // same id rather than reusing m.
      m.messagefinish()
      letencyMap(m.id).addPackage(m)
      new NFContrastMessage(self, m.id, NettyPerformanceTest.packageContent, true)
    } else {
      // The server path stamps the receive time, flips the direction flag and echoes the same
      // object back.
      m.sreceive = NightFury.currentTimeMillis(true)
      m.isClientToServer = false
      m
    }

    if (client ne null)
      client.sendMsg(message)
    else
      NettyClient.sendAsyncMsg(m.from, message)
  }

  private def startServer(): Unit = {
    npServer = new NPTestServer()
    npServer.init()
  }

  private def startClients(): Array[NPTestClient] = {
    npClients = new Array[NPTestClient](options.clientNum)
    for (idx <- 0 until npClients.length) {
      npClients(idx) = new NPTestClient(idx, options.packageNum, options.packageSize)
      npClients(idx).init()
    }
    npClients
  }

  def main(args: Array[String]) {
    println("new package11")
    NightFury.newClient()

    // Each option takes its system property or falls back to its default. For example,
    // -Dclient.num=4 yields four clients.
    optionsMap.foreach((kv) => kv._2.setv(System.getProperty(kv._1, kv._2.d)))

    packageContent = new Array[Byte](options.packageSize)
    for (i <- 0 until options.packageSize)
      // Fills the payload with a repeating byte pattern derived from the index.
      packageContent(i) = (i % 0xFF).asInstanceOf[Byte]

    // init netty server
    startServer()

    // init npClients
    startClients()

    // Each service is passed to a Thread, so it has to run as a Runnable.
    val npServerThread = new Thread(npServer)
    npServerThread.start()

    val npClientThreads = new Array[Thread](npClients.length)
    for (idx <- 0 until npClients.length) {
      npClientThreads(idx) = new Thread(npClients(idx))
      npClientThreads(idx).start()
    }

    val monitor = new MonitorThread()
    monitor.start()

    // Traffic starts only after all service threads and the monitor are running.
    npClients.foreach(_.startSendMessage())
    val sleepTimeMS = 10 * 60 * 1000
    Thread.sleep(sleepTimeMS)

    npServer.close()
    npClients.foreach(_.close())
    npServerThread.interrupt()
    npClientThreads.foreach(_.interrupt())

    println("Finish!!!!!!")
    System.exit(0)
  }
}
