package io.zennenex.nightfury

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import _root_.io.zennenex.nightfury.service.{NFRegisterResultSinkInfo, NettyClient}
import _root_.io.zennenex.nightfury.test.SingleModeTest

/**
  * The host's part on a second process: starts a server node as the README says, then
  * `maps <maps> <reducers> <records>` writes shuffle 0 as SingleModeTest's map tasks do, or
  * `services <file>` registers that file and a memory block as dimension table 5 and a result sink
  * (query 7, partition 3). Prints one line when done and keeps serving.
  */
object ClusterPeer {
  def main(args: Array[String]): Unit = {
    NightFuryNode.main(Array("server", "localhost"))
    val nf = NightFury.getInstance
    args(0) match {
      case "maps" =>
        SingleModeTest.setOptions(Array("map=" + args(1), "reduce=" + args(2), "record=" + args(3)))
        (0 until args(1).toInt).foreach(new SingleModeTest.MapTask(_, new AtomicInteger).run())
        println("maps done")
      case "services" =>
        NFDimensionFileManager.registerDimensionLocalFileInfoToNFCoord(args(1), 5, new File(args(1)).length.toInt, 0)
        nf.dimensionFileManager.registerMemoryBlock(5, "memory-block-1", ByteBuffer.wrap("block bytes".getBytes))
        NFDimensionFileManager.registerDimensionLocalFileInfoToNFCoord("memory-block-1", 5, 11, 1)
        val session = nf.sessionManager.newSession()
        new NettyClient(nf.nfCoordHostport, false).sendMsg(
          new NFRegisterResultSinkInfo(nf.nfServerHostport, session.sessionId, 7, 3))
        session.wait(10000)
        println(if (session.hasError) "sink failed: " + session.getCause else "sink acked")
    }
  }
}
