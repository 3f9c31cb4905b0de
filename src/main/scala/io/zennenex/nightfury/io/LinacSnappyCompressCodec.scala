/*
 * Compresses through SnappyOutputStream in 64 KiB blocks with no stream header. Decompresses by
 * reading and decoding one whole block at a time into a fixed array. Both read methods call
 * uncompress only once the decoded bytes are used up, then serve bytes from uncompressedBuffer.
 */
package io.zennenex.nightfury.io

import java.io.{InputStream, OutputStream}

import io.zennenex.nightfury.linac.file.LinacSerDe
import org.xerial.snappy.{Snappy, SnappyOutputStream}

class LinacSnappyCompressCodec extends CompressCodec {

  // SnappyOutputStream has it's own buffer; its stream header is left out, as the reader below
  // takes length-prefixed blocks only
  override def compressedOutputStream(s: OutputStream): OutputStream =
    new SnappyOutputStream(s, CompressCodec.SnappyCompressBlockSize) {
      // Returning 0 writes no header, so the output starts directly with the first length-prefixed
      // block.
      override protected def writeHeader(): Int = 0
    }

  // Each block is a 4-byte length followed by that many compressed bytes; a negative length marks the end
  override def compressedInputStream(in: InputStream): InputStream = new InputStream {

    private val compressedBuffer = new Array[Byte](131076)
    private val uncompressedBuffer = new Array[Byte](131076)
    private var ucIndex = 0
    private var ucLimit = 0
    private var isEOF = false

    private def ucRemain = ucLimit - ucIndex

    private def uncompress(): Unit = {
      // After the end marker no more input is read, so every later read returns -1.
      if (!isEOF) {
        val len = readInt()
        assert(len != 0)
        if (len > 0) {
          var readOffset = 0
          // InputStream.read may return fewer bytes than asked for, so this loops until the whole
          // block is in compressedBuffer.
          while (readOffset < len) {
            val acLen = in.read(compressedBuffer, readOffset, len - readOffset)
            assert(acLen >= 0)
            readOffset = readOffset + acLen
          }
          ucLimit = Snappy.uncompress(compressedBuffer, 0, len, uncompressedBuffer, 0)
          ucIndex = 0
        } else {
          isEOF = true
          ucLimit = 0
          ucIndex = 0
        }
      }
    }

    private def readInt(): Int = LinacSerDe.byte2Int(in.read(), in.read(), in.read(), in.read())

    override def read(): Int = {
      if (ucRemain <= 0) {
        uncompress()
      }
      if (ucRemain > 0) {
        val res = uncompressedBuffer(ucIndex) & 255
        ucIndex = ucIndex + 1
        res
      } else -1
    }

    override def read(bs: Array[Byte], offset: Int, length: Int): Int = {
      if (ucRemain <= 0) {
        uncompress()
      }
      if (ucRemain <= 0) -1 else {
        // Serves bytes from the current block only. For example, with 100 bytes left and length
        // 4096 it returns 100, and the next call decodes the next block.
        val acLen = if (ucRemain < length) ucRemain else length
        System.arraycopy(uncompressedBuffer, ucIndex, bs, offset, acLen)
        ucIndex = ucIndex + acLen
        acLen
      }
    }
  }
}
