package io.zennenex.nightfury

import java.io.{DataInputStream, DataOutputStream, EOFException, File, InputStream}

import _root_.io.zennenex.nightfury.test.SingleModeTest

/**
  * The host's part as test.SingleModeTest plays it, for any shuffle id: a coordinator started on
  * free ports, map tasks writing `writeUTF` records, readers counting them. Shuffle files go to
  * Surefire's working directory as ./shuffle_<shuffle>_<file>.
  */
object ShuffleTestSupport {

  def startCoordinator(): NightFury = {
    NFTestSupport.useFreePorts()
    shuffleFiles(-1).foreach(_.delete())
    val nf = NightFury.newInstance(classOf[SingleModeTest.TestNFFileAllocator].getName, "localhost", true)
    nf.init()
    nf
  }

  /** The files of one shuffle, or of all shuffles for -1. */
  def shuffleFiles(shuffleId: Int): Seq[File] = new File(".").listFiles().toSeq
    .filter(_.getName.startsWith(if (shuffleId < 0) "shuffle_" else s"shuffle_${shuffleId}_"))

  /** Registers the shuffle and writes the `written` maps, each record to reducer i % reduces. */
  def writeShuffle(shuffleId: Int, maps: Int, reduces: Int, records: Int,
                   written: Seq[Int] = null): Unit = {
    val nf = NightFury.getInstance
    nf.shuffleManager.registerNewShuffleInDriver(shuffleId, maps)
    for (m <- Option(written).getOrElse(0 until maps)) {
      val writers = nf.shuffleManager.localShuffleFileManager.getShuffleWriter(shuffleId, m, reduces)
      val oses = (0 until reduces).map(r => new DataOutputStream(writers.getShuffleOutputStream(r)))
      for (i <- 0 until records) oses(i % reduces).writeUTF("woaibeijingtiananmen" + i)
      writers.commit(true)
      nf.shuffleManager.localShuffleFileManager.registerMapShuffleInfoToCoord(shuffleId, m, 0, true)
    }
  }

  /** Counts the records of every stream an iterator yields. */
  def countRecords(iter: Iterator[InputStream]): Int = {
    var n = 0
    iter.foreach { s =>
      val in = new DataInputStream(s)
      try while (true) { in.readUTF(); n += 1 } catch { case _: EOFException => }
    }
    n
  }

  /** Runs SingleModeTest's main and returns the row counts its reducers print. */
  def runSingleModeTest(args: String*): List[Int] = {
    NFTestSupport.useFreePorts()
    shuffleFiles(-1).foreach(_.delete())
    val out = new java.io.ByteArrayOutputStream()
    Console.withOut(new java.io.PrintStream(out, true)) {
      SingleModeTest.main(args.toArray)
    }
    "Row number: (\\d+)".r.findAllMatchIn(out.toString).map(_.group(1).toInt).toList
  }
}
