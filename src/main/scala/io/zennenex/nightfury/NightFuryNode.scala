package io.zennenex.nightfury

import _root_.io.zennenex.nightfury.test.SingleModeTest.TestNFFileAllocator

/**
  * Starts one node as the host engine would and keeps it running: `coordinator`, or
  * `server <coordinatorHost>`. Ports come from the System properties of NightFuryConf; the file
  * allocator from `crux.nightfury.file.allocator`, else the single-mode test's one (./shuffle_*).
  */
object NightFuryNode {
  def main(args: Array[String]): Unit = {
    val isCoordinator = args(0) == "coordinator"
    NightFury.newInstance(System.getProperty(NightFuryConf.CruxNFFileAllocator, classOf[TestNFFileAllocator].getName),
      if (isCoordinator) "localhost" else args(1), isCoordinator)
    NightFury.getInstance.init()
  }
}
