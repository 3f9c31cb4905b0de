package io.zennenex.nightfury.linac.file

import java.nio.{ByteBuffer, ByteOrder}

import io.zennenex.linac.`type`.LinacLogicalTypePB.{LogicalType, LogicalTypeId}
import io.zennenex.nightfury.linac.file.all.LinacNFFile
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class LinacSerDeTest {

  @Test
  def fieldsTurnLittleEndianNullsKeepTheirWidthAndAFullBufferIsRefused(): Unit = {
    val serde = new LinacSerDe(Seq(LogicalTypeId.SHORT, LogicalTypeId.BYTE, LogicalTypeId.DOUBLE).map(new LogicalType(_)).asJava)
    // a row as map tasks write it: null flag, big-endian value; a null field is its flag alone
    val row = Array[Byte](0, 0x12, 0x34, 1, 0, 0x3f, 0xf0.toByte, 0, 0, 0, 0, 0, 0)
    val bb = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
    var nulls = List[Int]()
    assertEquals(2, serde.serialize(0, 0, row, 0, bb, 0, _ => ()))
    assertEquals(0, serde.serialize(1, 4, row, 3, bb, 2, r => nulls ::= r))
    assertEquals(8, serde.serialize(2, 0, row, 4, bb, 3, _ => ()))
    assertEquals(List(4), nulls)
    assertEquals((0x1234, 0, 1.0, 11), (bb.getShort(0), bb.get(2), bb.getDouble(3), bb.position()))
    // no room: -1, nothing moved, so the caller retries in a new block
    bb.position(10)
    assertEquals(-1, serde.serialize(0, 0, row, 0, bb, 10, _ => ()))
    assertEquals(10, bb.position())
  }

  @Test
  def nfFileReadsAHeaderAgainFurtherOnAndDataAtItsOffset(): Unit = {
    val f = LinacNFFile.getSampleLinacFile()
    assertEquals(869305093010L, f.read(0, 8).getLong)
    // version 27 follows the 8-byte head and the 7 magic bytes
    assertEquals(27L, f.read(15, 8).getLong)
    // data start after 3 headers of 4 KiB and 2 meta blocks of 256 KiB; the 10000 ints follow the head
    assertEquals(5, f.read(3 * 4096 + 2 * 262144 + 8 + 4 * 5, 4).getInt)
  }
}
