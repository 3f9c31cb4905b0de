package io.zennenex.nightfury

import java.io.{DataInputStream, EOFException, File, InputStream}
import java.util.concurrent.atomic.AtomicInteger

import _root_.io.zennenex.nightfury.test.SingleModeTest

/**
  * Runs the host's part as test.SingleModeTest does it, map by map, on a coordinator started with
  * free ports; shuffle files go to Surefire's working directory.
  */
object ShuffleTestSupport {

  def startCoordinator(): NightFury = {
    NFTestSupport.useFreePorts()
    new File(".").listFiles().filter(_.getName.startsWith("shuffle_")).foreach(_.delete())
    val nf = NightFury.newInstance(classOf[SingleModeTest.TestNFFileAllocator].getName, "localhost", true)
    nf.init()
    nf
  }

  /** Registers shuffle 0 with `maps` maps and writes the given ones with SingleModeTest's map task. */
  def writeMaps(maps: Int, reduces: Int, records: Int, written: Seq[Int]): Unit = {
    SingleModeTest.setOptions(Array(s"map=$maps", s"reduce=$reduces", s"record=$records"))
    NightFury.getInstance.shuffleManager.registerNewShuffleInDriver(SingleModeTest.ShuffleId, maps)
    written.foreach(m => new SingleModeTest.MapTask(m, new AtomicInteger).run())
  }

  /** Counts the writeUTF records of every stream an iterator yields. */
  def countRecords(iter: Iterator[InputStream]): Int = {
    var n = 0
    iter.foreach { s =>
      val in = new DataInputStream(s)
      try while (true) { in.readUTF(); n += 1 } catch { case _: EOFException => }
    }
    n
  }
}
