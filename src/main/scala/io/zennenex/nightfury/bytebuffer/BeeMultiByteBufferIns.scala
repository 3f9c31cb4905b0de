/*
 * Presents a sequence of ByteBuffers as one forward-only byte stream whose length is the sum of
 * their limits. The logical position pos runs from 0 to limit, while currBuf and nextBufIdx track
 * which buffer the next byte comes from; get, get(dest…) and position advance all three together.
 * A null currBuf marks the end of data, after which reads throw. rewind resets every buffer and
 * the cursor so reading can start over, and free hands each buffer to NFBytesCache once.
 */
package io.zennenex.nightfury.bytebuffer

import java.nio.{BufferUnderflowException, ByteBuffer}

import io.zennenex.nightfury.utils.NFBytesCache

/**
 * 逻辑底层数组为多个ByteBuffer
 */
class BeeMultiByteBufferIns(val bufs: Seq[ByteBuffer]) extends BeeByteBuffer {
    def this() {
        this(Seq[ByteBuffer](ByteBuffer.allocate(0)))
    }

    override def toString(): String = if (bufs == null || bufs.isEmpty) "null" else bufs(0).toString

    def this(buf: ByteBuffer) {
        this(
            if (buf == null) null
            else Seq[ByteBuffer](buf)
        )
    }

    // Passing a null single buffer reaches this assert through the auxiliary constructor, so it
    // fails here before limit is computed.
    assert(bufs != null)

    override val limit: Int = {
        if (bufs.isEmpty) 0
        else bufs.iterator.map(_ limit()).sum
    }
    override val isEmpty: Boolean = limit == 0
    private var pos: Int = 0 //mutable
    private var currBuf: ByteBuffer = null //输入bufs, 不应该为null
    /**
     * Index of the buffer to switch to once currBuf is used up; it always stays one ahead of
     * currBuf.
     */
    private var nextBufIdx: Int = 0
    if (!isEmpty) {
        currBuf = bufs.head
        nextBufIdx = 1
    }

    override def remain(): Int = limit - pos


    private var hasBeenFree: Boolean = false

    @inline
    override def operateEachUnit(op: ByteBuffer => Unit): Unit = {
        if (!isEmpty) bufs.foreach(op)
    }

    override def rewind(): Unit = {
        operateEachUnit(b => b.rewind())
        pos = 0
        if (!isEmpty) {
            currBuf = bufs.head
            nextBufIdx = 1
        }
    }

    override def position(): Int = pos

    /**
     * 每次定位,都需要基于上一次定位时所在的索引
     *
     * @param target 要定位的绝对索引
     * @return 原索引
     */
    override def position(target: Int): Int = {
        if (currBuf == null) {
            throw new RuntimeException("Can't read again")
        }
        // Only forward moves work, because the walk below can only advance through the buffers.
        if (pos > target) {
            throw new IllegalArgumentException("Can't seek back")
        }
        if (target >= limit || target < 0) {
            throw new IllegalArgumentException()
        }
        if (isEmpty) {
            throw new IllegalArgumentException()
        }
        val oldPos = pos
        pos = target
        var remain = target - oldPos
        // Example: limits 4 and 6, pos 0, target 7. The first buffer's 4 bytes are skipped whole,
        // then the second buffer advances by 3. Equal counts take the else branch, so currBuf is
        // never left exhausted.
        while (currBuf != null && remain > 0) {
            if (remain < currBuf.remaining()) {
                currBuf.position(currBuf.position() + remain)
                remain = 0
            } else {
                remain -= currBuf.remaining()
                currBuf.position(currBuf.limit())
                if (nextBufIdx < bufs.length) {
                    currBuf = bufs(nextBufIdx)
                    nextBufIdx += 1
                } else {
                    currBuf = null
                }
            }
        }
        if (currBuf == null) throw new IllegalArgumentException
        oldPos
    }

    override def get(): Byte = {
        if (currBuf == null) throw new BufferUnderflowException
        val v = currBuf.get()

        pos += 1
        // Moving on as soon as a buffer empties keeps currBuf on readable data, so the null check
        // above is enough to detect the end.
        if (currBuf.remaining() == 0) {
            if (remain > 0) {
                currBuf = bufs(nextBufIdx)
                nextBufIdx += 1
            } else {
                currBuf = null
            }
        }
        v
    }

    /**
     * @param dest   目标数组
     * @param offset 偏移
     * @param length 长度
     */
    override def get(dest: Array[Byte], offset: Int, length: Int): Unit = {
        // 剩余容量太小
        if (currBuf == null || remain() < length) {
            throw new BufferUnderflowException
        }
        // Checking remain first means the copy either fills all length bytes or throws before
        // touching dest.
        var readLen = 0
        while (readLen < length) {
            val r = currBuf.remaining
            val l = length - readLen
            if (l < r) {
                currBuf.get(dest, offset + readLen, l)
                pos += l
                readLen += l
            } else {
                currBuf.get(dest, offset + readLen, r)
                pos += r
                readLen += r
                if (remain > 0) {
                    currBuf = bufs(nextBufIdx)
                    nextBufIdx += 1
                } else {
                    currBuf = null
                }
            }
        }
    }

    override def free(): Unit = {
        // The flag stops a second call from handing the same pieces to NFBytesCache again.
        if (!hasBeenFree) {
            if (bufs != null) {
                var i = 0
                while (i < bufs.length) {
                    NFBytesCache.freePiece(bufs(i))
                    i += 1
                }
            }
            hasBeenFree = true
        }
    }
}
