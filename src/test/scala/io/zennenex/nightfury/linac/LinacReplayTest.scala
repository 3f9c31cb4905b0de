/*
 * Checks that LinacService.main starts a service that replays dumped blocks. When a linac name
 * carries a plan path, the plan's directory is searched for files named block_<name>_<i>, and they
 * are served in index order. The finally block closes the client and service and removes the
 * temporary directory.
 */
package io.zennenex.nightfury.linac

import java.io.File
import java.nio.file.Files

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class LinacReplayTest {

  @Test
  def mainServesDumpedBlocksInOrder(): Unit = {
    val dir = Files.createTempDirectory("linac-replay").toFile
    // Each block starts with a little-endian type and total length. The first is type 1 with
    // length 12 and four data bytes, and the second is type 3 with length 8.
    val blocks = Seq(Array[Byte](1, 0, 0, 0, 12, 0, 0, 0, 7, 7, 7, 7), Array[Byte](3, 0, 0, 0, 8, 0, 0, 0))
    blocks.indices.foreach(i => Files.write(new File(dir, "block_linac_5_0_0_0_" + i).toPath, blocks(i)))
    Files.write(new File(dir, "plan").toPath, Array[Byte]())
    LinacService.main(Array())
    val client = new LinacTestClient(LinacService.getConnectionString().toInt)
    try {
      // the plan path after the comma names the directory of the dumps
      val fd = client.open("linac_5_0_0_0," + new File(dir, "plan").getPath)._2
      blocks.foreach(b => assertArrayEquals(b, client.read(fd)))
      client.close(fd)
    } finally {
      client.shutdown()
      LinacService.close()
      dir.listFiles().foreach(_.delete())
      dir.delete()
    }
  }
}
