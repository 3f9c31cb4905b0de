/*
 * Helpers that release a direct buffer's memory, flush mapped buffers, and slice without
 * disturbing the source.
 */
package io.zennenex.nightfury.bytebuffer

import java.nio.{ByteBuffer, MappedByteBuffer}

import sun.nio.ch.DirectBuffer

object NFByteBufferUtils {
    def dispose(buffer: ByteBuffer): Unit = buffer match {
        case directBuffer: DirectBuffer if directBuffer.cleaner != null => directBuffer.cleaner.clean()
        case _ =>
    }

    def force(buffer: ByteBuffer): Unit = buffer match {
        case mappedBuffer: MappedByteBuffer => mappedBuffer.force()
        case _ =>
    }

    /**
     * 参数byteBuf的position,limit属性等不随slice而变

     * @param byteBuf 输入buf
     * @param start 起始索引
     * @param length 长度
     * @return slice buf
     */
    def slice(byteBuf: ByteBuffer, start: Int, length: Int): ByteBuffer = byteBuf.synchronized{
        // slice begins at the current position, so it is moved to start and restored afterwards
        // under the lock. Example: start 10, length 5 gives a view of source bytes 10 to 14.
        val oldPosition = byteBuf.position()
        byteBuf.position(start)
        val cByteBuf = byteBuf.slice
        cByteBuf.limit(length)
        byteBuf.position(oldPosition)
        cByteBuf
    }
}
