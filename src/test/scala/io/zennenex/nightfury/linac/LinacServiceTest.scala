/*
 * Drives the Linac service on one node through LinacTestClient's socket. It covers plain file
 * reads, shuffle partitions served as pure-data blocks or as raw shuffle bytes, in-memory ORC
 * sources, runFunc, and error acks. @BeforeClass enables the service, starts a node whose
 * LinacTestFileAllocator puts shuffle files in a temporary directory, and opens one client that
 * every test shares. @AfterClass closes both and deletes the directory deepest entry first. Rows
 * pass through row, records, writeShuffle and decode, so these four must agree on the column
 * layout in Types.
 */
package io.zennenex.nightfury.linac

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataOutputStream, File, IOException}
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}

import io.zennenex.linac.LinacExecutor
import io.zennenex.linac.`type`.LinacLogicalTypePB.{LogicalType, LogicalTypeId}
import io.zennenex.nightfury.file.NFFileAllocator
import io.zennenex.nightfury.io.CompressCodec
import io.zennenex.nightfury.{NFTestSupport, NightFury, NightFuryConf}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Shuffle files go under the test's temporary directory, and IO errors are rethrown so they fail
 * the test.
 */
class LinacTestFileAllocator extends NFFileAllocator {
  override def allocateFile(shuffleId: Int, fileId: Int): File =
    new File(LinacServiceTest.dir, "shuffle_%s_%s".format(shuffleId, fileId))

  override def hanldeIOException(shuffleFile: File, e: IOException): Unit = throw e
}

class LinacServiceTest {
  import LinacServiceTest._

  @Test
  def nfFileOpenReadExistsClose(): Unit = {
    val name = "nf_linac_service_test"
    Files.write(new File(name).toPath, "hello linac".getBytes("UTF-8"))
    try {
      val (len, fd) = client.open(name)
      // "hello linac" is 11 bytes. read(fd, 5, 6) then takes 5 bytes from offset 6, which is
      // "linac".
      assertEquals(11L, len)
      assertEquals("linac", new String(client.read(fd, 5, 6), "UTF-8"))
      assertTrue(client.exists(name))
      assertFalse(client.exists(name + "_absent"))
      client.close(fd)
      // Once closed, the fd has no reader, so the server sends an exception ack and intercept
      // returns its message.
      val e = intercept(client.read(fd, 5, 0))
      assertTrue(e, e.startsWith("Can't find file reader for the request of fd " + fd))
    } finally new File(name).delete()
  }

  @Test
  def linacShuffleComesBackAsPureDataBlocks(): Unit = {
    val maps = (0 until 2).map(m => (0 until 5).map(i => row(m, i, "s%s-%s".format(m, i))))
    writeShuffle(1, maps)
    val info = "linac_1_0_0_0"
    val dump = Files.createTempDirectory(dir.toPath, "dump").toFile
    // The column types and the dump directory are registered under the name before open. The
    // served blocks are checked against the dump files at the end.
    LinacExecutor.shuffleTypesMapping.put(info, Types.asJava)
    LinacExecutor.dumpPathsConfigMapping.put(info, dump.getPath)
    val (len, fd) = client.open(info)
    // A linac shuffle opens with length -1 rather than a file size.
    assertEquals(-1L, len)
    val blocks = readBlocks(fd)
    // Ten short rows fit in one start block (type 1), which is followed by the EOF block (type 3).
    assertEquals(Seq(1, 3), blocks.map(blockType))
    // Rows are compared as sets, so the order of rows across the two maps is not asserted.
    assertEquals(maps.flatten.toSet, decode(blocks).toSet)
    // after the EOF block every read gets an EOF block again
    assertArrayEquals(blocks.last, client.read(fd))
    client.close(fd)
    blocks.indices.foreach(i =>
      assertArrayEquals(blocks(i), Files.readAllBytes(new File(dump, "block_%s_%s".format(info, i)).toPath)))
  }

  @Test
  def rowsOverABlockGoToBodyBlocksAndOver1024ToANewBatch(): Unit = {
    val rows = (0 until 1100).map(i => row(0, i, "x" * 300 + i))
    writeShuffle(2, Seq(rows))
    LinacExecutor.shuffleTypesMapping.put("linac_2_0_0_0", Types.asJava)
    val fd = client.open("linac_2_0_0_0")._2
    val blocks = readBlocks(fd)
    client.close(fd)
    // 1024 rows of ~310 bytes overflow the 256 KiB start block; the remaining 76 rows start a new batch
    assertEquals(Seq(1, 2, 1, 3), blocks.map(blockType))
    assertEquals(rows, decode(blocks))
  }

  @Test
  def rawLinacStreamsShuffleBytesToEndMark(): Unit = {
    val rows = (0 until 5).map(i => row(0, i, "raw" + i))
    writeShuffle(3, Seq(rows))
    val fd = client.open("raw_linac_3_0_0_0")._2
    val out = new ByteArrayOutputStream()
    var chunk = client.read(fd)
    // The stream ends with a chunk whose last 4 bytes are little-endian -1. Everything before
    // those 4 bytes is compressed shuffle data, and every later read returns only the mark.
    while (le(chunk).getInt(chunk.length - 4) != -1) { out.write(chunk); chunk = client.read(fd) }
    out.write(chunk, 0, chunk.length - 4)
    assertArrayEquals(Array[Byte](-1, -1, -1, -1), client.read(fd))
    client.close(fd)
    // The collected bytes are decompressed with the configured codec and must equal exactly what
    // records wrote.
    val in = CompressCodec.getCodec().compressedInputStream(new ByteArrayInputStream(out.toByteArray))
    val all = new ByteArrayOutputStream()
    val b = new Array[Byte](4096)
    var n = in.read(b)
    while (n > 0) { all.write(b, 0, n); n = in.read(b) }
    assertArrayEquals(records(rows), all.toByteArray)
  }

  @Test
  def orcMemorySourceIsReadInOrder(): Unit = {
    val key = LinacMemoryDataReader.genKey("orc", 7, 3)
    LinacMemoryDataReader.createMemoryDataSource(key)
    // Data is put in this order and must be read back in the same order.
    Seq("first", "second").foreach(s => LinacMemoryDataReader.putData(key, ByteBuffer.wrap(s.getBytes("UTF-8"))))
    val fd = client.open(key)._2
    assertEquals("first", new String(client.read(fd), "UTF-8"))
    assertEquals("second", new String(client.read(fd), "UTF-8"))
    client.close(fd)
    LinacMemoryDataReader.closeDataSource(key)
  }

  @Test
  def runFuncReturnsResultOrError(): Unit = {
    val (ok, res) = client.runFunc("io.zennenex.nightfury.linac.LinacService.testJavaStaticFunction",
      "ab".getBytes("UTF-8"), "cd".getBytes("UTF-8"))
    // Status 0 with the two arguments concatenated means success.
    assertEquals((0, "abcd"), (ok, new String(res, "UTF-8")))
    val (failed, msg) = client.runFunc(classOf[LinacServiceTest].getName + ".failingFunction")
    // Status 2 means failure, and the error text begins with the exception's message on its own
    // line.
    assertEquals(2, failed)
    assertTrue(new String(msg, "UTF-8").startsWith("boom\n"))
  }

  @Test
  def runFuncCallsOnlyStaticFunctionsOfBytes(): Unit = {
    val (status, msg) = client.runFunc(classOf[LinacServiceTest].getName + ".notAFunction", "ab".getBytes("UTF-8"))
    // notAFunction takes AnyRef rather than byte arrays, so the lookup fails and the first line of
    // the error is "Cannot find method".
    assertEquals((2, "Cannot find method notAFunction"), (status, new String(msg, "UTF-8").split("\n")(0)))
  }

  @Test
  def aFailingRequestGetsAnErrorAckAndLaterRequestsStayInStep(): Unit = {
    // Each failed request gets exactly one exception ack. The exists call afterwards proves that
    // requests and replies are still paired.
    assertTrue(client.failing(0, "__orc_bad".getBytes("UTF-8")).startsWith("mem file path error"))
    assertTrue(client.failing(-1, "abc".getBytes("UTF-8")).contains("-1"))
    assertTrue(client.exists("."))
  }
}

object LinacServiceTest {
  /**
   * Column order is INT, STRING, LONG, which row, records and decode all rely on.
   */
  val Types = Seq(LogicalTypeId.INT, LogicalTypeId.STRING, LogicalTypeId.LONG).map(new LogicalType(_))
  lazy val dir: File = Files.createTempDirectory("linac-test").toFile
  private var client: LinacTestClient = _

  def failingFunction(args: Array[Array[Byte]]): Array[Byte] = throw new IllegalStateException("boom")

  def notAFunction(arg: AnyRef): Array[Byte] = "ran".getBytes("UTF-8")

  @BeforeClass
  def start(): Unit = {
    NFTestSupport.useFreePorts()
    System.setProperty(NightFuryConf.CruxLinacServiceEnable, "true")
    NightFury.newInstance(classOf[LinacTestFileAllocator].getName, "localhost", true)
    NightFury.getInstance().init()
    client = new LinacTestClient(LinacService.getConnectionString().toInt)
  }

  @AfterClass
  def stop(): Unit = {
    client.shutdown()
    LinacService.close()
    Files.walk(dir.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.delete(p))
  }

  /**
   * fail throws an AssertionError, which is not a RuntimeException, so a call that succeeds fails
   * the test instead of returning a message.
   */
  def intercept(f: => Any): String = try { f; fail("no error reply"); "" } catch { case e: RuntimeException => e.getMessage }

  /**
   * Linac blocks are little-endian, while records are written big-endian by DataOutputStream.
   */
  def le(b: Array[Byte]): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

  /** An (INT, STRING, LONG) row with some nulls. */
  def row(m: Int, i: Int, s: String): Seq[Any] =
    // The INT column is null when i % 4 == 3 and the STRING column when i % 5 == 1; the LONG
    // column is never null. For example, row(1, 3, "s") is (null, "s", (3L << 33) + 1).
    Seq(if (i % 4 == 3) null else i * 10 + m, if (i % 5 == 1) null else s, (i.toLong << 33) + m)

  /** A record as map tasks write it: key length, key, value length, 5 bytes, then per column a null flag and the value. */
  def records(rows: Seq[Seq[Any]]): Array[Byte] = {
    val all = new ByteArrayOutputStream()
    val out = new DataOutputStream(all)
    rows.foreach { r =>
      val value = new ByteArrayOutputStream()
      val v = new DataOutputStream(value)
      v.write(new Array[Byte](5))
      r.foreach {
        case null => v.writeByte(1)
        case i: Int => v.writeByte(0); v.writeInt(i)
        // The length is the character count and writeBytes keeps only the low byte of each char,
        // so only ASCII strings decode back unchanged.
        case s: String => v.writeByte(0); v.writeInt(s.length); v.writeBytes(s)
        case l: Long => v.writeByte(0); v.writeLong(l)
      }
      // Every record has the same one-byte key 'k'.
      out.writeInt(1); out.writeByte('k'); out.writeInt(value.size()); out.write(value.toByteArray)
    }
    all.toByteArray
  }

  def writeShuffle(shuffleId: Int, maps: Seq[Seq[Seq[Any]]]): Unit = {
    val sm = NightFury.getInstance().shuffleManager
    sm.registerNewShuffleInDriver(shuffleId, maps.size)
    maps.indices.foreach { m =>
      // Each map writes a single partition, 0, so every row goes to reducer 0.
      val w = sm.localShuffleFileManager.getShuffleWriter(shuffleId, m, 1)
      w.getShuffleOutputStream(0).write(records(maps(m)))
      w.commit(true)
      sm.localShuffleFileManager.registerMapShuffleInfoToCoord(shuffleId, m, 0, true)
    }
  }

  /**
   * The first little-endian int is the block type: 1 is a start block, 2 a body block and 3 the
   * EOF block.
   */
  def blockType(b: Array[Byte]): Int = le(b).getInt(0)

  def readBlocks(fd: Int): Seq[Array[Byte]] = {
    val blocks = ArrayBuffer(client.read(fd))
    // Reads until the EOF block and keeps it as the last element. Without a type 3 block, the loop
    // ends only when the socket times out.
    while (blockType(blocks.last) != 3) blocks += client.read(fd)
    blocks
  }

  /** Rows of pure-data blocks: a start block (row count) and body blocks carry, per column, a 128-byte null bitmap then the values. */
  def decode(blocks: Seq[Array[Byte]]): Seq[Seq[Any]] = {
    val batches = ArrayBuffer[ByteArrayOutputStream]()
    blocks.filter(blockType(_) != 3).foreach { b =>
      // The second int is the whole block's length, including the 8-byte header that is skipped
      // below.
      assertEquals(b.length, le(b).getInt(4))
      // A start block opens a new batch and body blocks append to the latest one, so a body block
      // arriving first would fail on batches.last.
      if (blockType(b) == 1) batches += new ByteArrayOutputStream()
      batches.last.write(b, 8, b.length - 8)
    }
    batches.flatMap { batch =>
      val p = le(batch.toByteArray)
      // A batch starts with its row count n, then holds for each column a 128-byte bitmap followed
      // by n values.
      val n = p.getInt
      val cols = Types.map { t =>
        val bitmap = new Array[Byte](128)
        p.get(bitmap)
        (0 until n).map { r =>
          val v: Any = t.getTypeId match {
            case LogicalTypeId.INT => p.getInt
            case LogicalTypeId.LONG => p.getLong
            // A string is stored as a 4-byte length followed by its bytes.
            case _ => val s = new Array[Byte](p.getInt); p.get(s); new String(s, "UTF-8")
          }
          // Row r's null bit is in byte r / 8, most significant bit first, so row 3 is mask 0x10
          // of byte 0. The value is read even for null rows, since every row has a value slot.
          if ((bitmap(r / 8) >> (7 - r % 8) & 1) == 1) null else v
        }
      }
      (0 until n).map(r => cols.map(_(r)))
    }
  }
}
