package io.zennenex.nightfury

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.ServerSocket
import java.nio.file.Files

/**
  * Test helpers: each test class runs in its own JVM, so settings go in as System properties
  * before the instance is created.
  */
object NFTestSupport {

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /** Points the coordinator, server and client ports at free ports of this machine. */
  def useFreePorts(): Unit = {
    System.setProperty(NightFuryConf.CruxNFCoordinatorPort, freePort().toString)
    System.setProperty(NightFuryConf.CruxNFServerDefaultPort, freePort().toString)
    System.setProperty(NightFuryConf.CruxNFClientDefaultPort, freePort().toString)
  }

  /** Waits up to 5 s for `cond`. */
  def waitFor(cond: => Boolean): Unit = {
    val start = System.currentTimeMillis()
    while (!cond && System.currentTimeMillis() - start < 5000) Thread.sleep(20)
  }

  /** A second JVM running ClusterPeer with this JVM's classpath and ports; its log goes to peer.log in its own directory. */
  class Peer(props: Seq[String], args: String*) {
    val dir: File = Files.createTempDirectory(new File(".").toPath, "peer").toFile
    private val cmd = Seq(new File(System.getProperty("java.home"), "bin/java").getPath,
      "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-exports", "java.base/jdk.internal.ref=ALL-UNNAMED",
      "--add-opens", "java.base/java.nio=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")) ++
      Seq(NightFuryConf.CruxNFCoordinatorPort, NightFuryConf.CruxNFServerHeartbeatIntervalMS)
        .filter(System.getProperty(_) != null).map(k => s"-D$k=${System.getProperty(k)}") ++
      Seq(s"-D${NightFuryConf.CruxNFServerDefaultPort}=${freePort()}", s"-D${NightFuryConf.CruxNFClientDefaultPort}=${freePort()}") ++
      Seq("-Dnf.shuffle.session.wait.time=10000") ++ props.map("-D" + _) ++ Seq(ClusterPeer.getClass.getName.stripSuffix("$")) ++ args
    val process: Process = new ProcessBuilder(cmd: _*).directory(dir)
      .redirectError(new File(dir, "peer.log")).start()
    private val out = new BufferedReader(new InputStreamReader(process.getInputStream))

    /** The lines the peer printed up to and including the first that starts with `prefix`. */
    def linesUntil(prefix: String): List[String] = {
      val line = out.readLine()
      if (line == null) throw new IllegalStateException(s"peer ended before '$prefix':\n" +
        new String(Files.readAllBytes(new File(dir, "peer.log").toPath)).takeRight(3000))
      if (line.startsWith(prefix)) List(line) else line :: linesUntil(prefix)
    }

    def stop(): Unit = {
      process.destroyForcibly().waitFor()
      dir.listFiles().foreach(_.delete())
      dir.delete()
    }
  }
}
