/*
 * Prints the LZF-compressed size of one megabyte written byte by byte with periodic flushes, then
 * written in one bulk call, for comparison.
 */
package io.zennenex.nightfury.test

import java.io.{OutputStream, ByteArrayOutputStream}

import io.zennenex.nightfury.io.LZFCompressCodec

object LZFTest {
  val sourceData = new Array[Byte](1024 * 1024)
  for (i <- 0 until (sourceData.length))
    // toByte wraps, so the pattern 0..127, -128..-1 repeats every 256 bytes.
    sourceData(i) = i.toByte

  def main(args: Array[String]) {
    // byte-by-byte writes with periodic flushes, compared against a single bulk write
    val bos1 = new ByteArrayOutputStream()
    val os1 = new LZFCompressCodec().compressedOutputStream(bos1)
    sourceData.zipWithIndex.foreach { ib =>
      os1.write(ib._1)
      if (ib._2 % 12768 == 0)
        os1.flush()
    }
    os1.flush()
    // The streams are never closed, so these sizes count only what the flushes pushed out.
    println("1:%s" format (bos1.size()))

    val bos2 = new ByteArrayOutputStream()
    val os2 = new LZFCompressCodec().compressedOutputStream(bos2)
    os2.write(sourceData, 0, sourceData.length)
    os2.flush()
    println("2:%s" format bos2.size())
  }

}
