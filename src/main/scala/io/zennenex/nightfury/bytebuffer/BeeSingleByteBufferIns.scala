/*
 * Wraps one ByteBuffer, substituting an empty buffer for null, and passes reads and positioning
 * straight to it, so ByteBuffer's own bounds exceptions reach the caller.
 */
package io.zennenex.nightfury.bytebuffer

import java.nio.ByteBuffer

import io.zennenex.nightfury.utils.NFBytesCache

/**
 * 逻辑底层数组是一个ByteBuffer
 */
class BeeSingleByteBufferIns(b: ByteBuffer) extends BeeByteBuffer {

    //参数b可能为null
    private var buf: ByteBuffer = if (b == null) ByteBuffer.allocate(0) else b

    override def remain(): Int = buf.remaining()

    /**
     * Fixed at construction; later changes to buf's limit are not reflected here.
     */
    override val limit: Int = buf.limit()
    override val isEmpty: Boolean = limit == 0

    override def rewind(): Unit = buf.rewind()

    override def position(): Int = buf.position()

    override def position(target: Int): Int = {
        val pos = buf.position()
        buf.position(target)
        pos
    }

    /**
     * 不检查,不预测
     */
    override def get(): Byte = buf.get()

    /**
     * 不检查,不预测
     */
    override def get(dest: Array[Byte], offset: Int, length: Int): Unit = buf.get(dest, offset, length)

    override def free(): Unit = {
        // Clearing buf after returning it to NFBytesCache makes a second free do nothing.
        if (buf != null) {
            NFBytesCache.freePiece(buf)
            buf = null
        }
    }

    override def operateEachUnit(func: (ByteBuffer) => Unit): Unit = func(buf)
}
