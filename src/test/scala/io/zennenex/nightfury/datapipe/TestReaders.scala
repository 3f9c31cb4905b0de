/*
 * Test doubles for the datapipe: two serdes, a counting and a failing reader factory, and a client
 * builder. client creates a DatapipeClient through the coordinator with one partition on this
 * node's own server, and every request it sends is CountRequest(n). CountingReaderFactory answers
 * with payload(1), payload(2) and so on, and marks the n-th response as the last.
 * FailingReaderFactory throws from every read. closeRequests counts the close requests seen by
 * counting readers across all tests.
 */
package io.zennenex.nightfury.datapipe

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import scala.util.Random

import io.netty.buffer.ByteBuf
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service.NetworkHostPort

/** The caller's side of a datapipe: the request asks for n responses, response i is payload(i). */
class BytesSerde(b: Array[Byte]) extends DatapipeSerde[Array[Byte]] {
  def writeToBytebuf(bb: ByteBuf): Unit = bb.writeBytes(b)
  def readFromByteArray(bb: Array[Byte]): Array[Byte] = bb
}

class CountRequest(n: Int) extends DatapipeSerde[Int] {
  def writeToBytebuf(bb: ByteBuf): Unit = bb.writeInt(n)
  def readFromByteArray(bb: Array[Byte]): Int = ByteBuffer.wrap(bb).getInt
}

class CountingReaderFactory extends DatapipeReaderFactory {
  def getDatapipeReader(target: NetworkHostPort, rsId: DatapipeResourceID, dpId: Long, readerId: Int): DatapipeReader =
    new DatapipeReader(target, rsId, dpId, readerId) {
      private var sent = 0
      // The first byte tells a request (1) from the close request (0).
      def read(req: Array[Byte]): (DatapipeSerde[_], Boolean, Throwable) =
        if (req(0) == 0) {
          TestReaders.closeRequests.incrementAndGet()
          (null, true, null)
        } else {
          // Drops the marker byte and reads the 4-byte big-endian count, so [1, 0, 0, 0, 5] gives
          // 5.
          val n = new CountRequest(0).readFromByteArray(req.drop(1))
          // sent belongs to each reader instance, so every reader starts at payload(1). The
          // Boolean in the returned tuple is true only on the n-th response.
          sent += 1
          (new BytesSerde(TestReaders.payload(sent)), sent == n, null)
        }
    }
}

class FailingReaderFactory extends DatapipeReaderFactory {
  def getDatapipeReader(target: NetworkHostPort, rsId: DatapipeResourceID, dpId: Long, readerId: Int): DatapipeReader =
    new DatapipeReader(target, rsId, dpId, readerId) {
      def read(req: Array[Byte]): (DatapipeSerde[_], Boolean, Throwable) = throw new IllegalStateException("reader broke")
    }
}

object TestReaders {
  val closeRequests = new AtomicInteger()

  /** Random bytes; even responses are longer than the default compression factor (32768). */
  def payload(i: Int): Array[Byte] = {
    // Odd i gives 10 bytes, i == 2 gives 40005 and any other even i gives 250000. Seeding with i
    // makes every call return the same bytes, so tests can compare against a fresh call.
    val bytes = new Array[Byte](if (i % 2 == 1) 10 else if (i == 2) 40005 else 250000)
    new Random(i).nextBytes(bytes)
    bytes
  }

  /** A datapipe over this process's own server, asking for n responses. */
  def client(factory: Class[_], n: Int): DatapipeClient[Int] = {
    val nf = NightFury.getInstance
    // Partition 0, whose only location is this node's server.
    val part = new DatapipePartition[Int](0, Array(nf.nfServerHostport)) {
      def getRequest(isFirstTime: Boolean, loc: NetworkHostPort): DatapipeSerde[Int] = new CountRequest(n)
    }
    Datapipe.createDatapipeClient(factory.getName, nf.nfCoordHostport,
      new DatapipeQueryContext[Int](nf.nfCoordHostport, DatapipeResourceID(Array[Byte](1))) {
        def getDatapipePartition: DatapipePartition[Int] = part
      })
  }
}
