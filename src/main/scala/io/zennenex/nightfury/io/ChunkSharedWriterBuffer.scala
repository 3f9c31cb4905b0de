/*
 * A fixed-capacity direct byte buffer is split into 4 KiB chunks. Each writer keeps a linked list
 * of chunks borrowed from the shared free list `memIndex`. Every write goes through
 * `allocateIfNeeded`, which moves free chunks onto the writer's tail. When no chunk is free, it
 * hands writers' chunks to `spillOutFunc` and puts them back on the free list. `init` must run
 * before any write, and `close` returns every borrowed chunk. Spilled chunks are copied into one
 * reused array, so each yielded array holds valid data only until the iterator's next call.
 */
package io.zennenex.nightfury.io

import java.nio.ByteBuffer

class ChunkSharedWriterBuffer(capacity: Int) extends SharedWriterBuffer(capacity) {
  /**
   * Chunk size in bytes; the constructor asserts that capacity is a whole multiple of it.
   */
  val ChunkSize: Int = 4 * 1024

  class IndexListNode(val id: Int) {
    /**
     * Absolute byte offset of this chunk in the direct buffer, e.g. id 3 gives 12288.
     */
    val startPos = id * ChunkSize
    var offset: Int = 0

    var next: IndexListNode = null
    def initNode(): IndexListNode = {
      offset = 0
      next = null
      this
    }
  }

  class IndexList {
    private var head: IndexListNode = null
    var tail: IndexListNode = null
    private var num: Int = 0
    /**
     * Bytes reserved through getCurrentPtrAndIncrease, including any left unused in earlier
     * chunks; only freeIndexList resets it.
     */
    var idataSize: Int = 0
    def isEmpty(): Boolean = {
      if (num == 0) {
        assert(tail == null && head == null)
        true
      } else {
        false
      }
    }

    /**
     * Counts free space in the tail chunk only. It is 0 for an empty list, so the first write
     * always appends a chunk.
     */
    def remain(): Int = {
      if (isEmpty()) {
        0
      } else {
        ChunkSize - tail.offset
      }
    }

    def create(id: Int): Unit = {
      if (isEmpty()) {
        tail = new IndexListNode(id)
        head = tail
      } else {
        val newNode: IndexListNode = new IndexListNode(id)
        tail.next = newNode
        tail = newNode
      }
      num += 1
    }

    def appendLast(n: IndexListNode): Unit = {
      if (isEmpty()) {
        tail = n
        head = tail
      } else {
        assert(tail.next == null)
        tail.next = n
        n.next = null
        tail = n
      }
      num += 1
    }

    /**
     * Hands back the detached node with its offset reset to 0, or null when no chunk is free.
     */
    def removeHead(): IndexListNode = {
      if (isEmpty()) {
        null
      } else {
        val r = head
        head = head.next
        if (head == null) {
          tail = null
        }
        num -= 1
        r.initNode()
      }
    }

    /**
     * Splices the whole chain of il onto this list's tail in constant time, then empties il and
     * clears its byte count.
     */
    def freeIndexList(il: IndexList): Unit = {
      if (isEmpty()) {
        head = il.head
        tail = il.tail
      } else {
        if (il.head != null) {
          assert(il.tail.next == null)
          tail.next = il.head
          tail = il.tail
        }
      }
      num += il.num
      il.idataSize = 0
      il.head = null
      il.tail = null
      il.num = 0
    }

    /**
     * The caller must already have ensured step bytes fit. For tail.startPos 4096, offset 10 and
     * step 4, it returns 4106 and leaves offset at 14.
     */
    @inline def getCurrentPtrAndIncrease(step: Int): Int = {
      assert(remain() > 0)
      val res = tail.startPos + tail.offset
      idataSize += step
      tail.offset += step
      res
    }

    def dataSize(): Int = if (isEmpty()) 0 else idataSize

    def getHead: IndexListNode = head

    def size: Int = num
  }

  private val reusedBytes: Array[Byte] = new Array[Byte](ChunkSize)
  private val totalChunkNum = capacity / ChunkSize

  val memIndex: IndexList = new IndexList

  /**
   * In a partial spill, only writers holding more than this many chunks are flushed. With 0, any
   * non-empty writer qualifies, which is used when writers outnumber chunks; with 1, only writers
   * holding two or more chunks qualify.
   */
  private var flushChunkSizeBar: Int = 0

  assert(capacity % ChunkSize == 0)
  for (i <- 0 until totalChunkNum) {
    memIndex.create(i)
  }

  override def init(writerNum: Int, spillOutFunc: (Int, Iterator[(Array[Byte], Int, Int)]) => Unit): Unit = {
    // Chunks still held from the previous round are reclaimed before the writer lists are
    // replaced.
    if (memIndex.size != totalChunkNum) {
      assert(writerIndex != null)
      for (i <- writerIndex.indices) {
        if (writerIndex(i) != null) {
          memIndex.freeIndexList(writerIndex(i))
        }
      }
    }
    if (writerNum > totalChunkNum) {
      flushChunkSizeBar = 0
    } else {
      flushChunkSizeBar = 1
    }
    reduceNumber = writerNum
    this.spillOutFunc = spillOutFunc
    writerIndex = new Array(writerNum)
    for (i <- 0 until writerNum) {
      writerIndex(i) = new IndexList
    }
  }

  override def close(): Unit = {
    if (writerIndex != null) {
      for (i <- writerIndex.indices) {
        if (writerIndex(i) != null) {
          memIndex.freeIndexList(writerIndex(i))
        }
      }
      writerIndex = null
    }
    spillOutFunc = null
  }

  /**
   * Each step positions the buffer at the chunk start and copies only the chunk's used bytes into
   * reusedBytes.
   */
  private def getIterator(index: IndexList): Iterator[(Array[Byte], Int, Int)] = new Iterator[(Array[Byte], Int, Int)] {
    var p: IndexListNode = index.getHead
    override def hasNext(): Boolean = p != null

    override def next(): (Array[Byte], Int, Int) = {
      val res = p
      p = p.next
      bufferWrapper.position(res.startPos)
      bufferWrapper.get(reusedBytes, 0, res.offset)
      (reusedBytes, 0, res.offset)
    }
  }

  var spillOutFunc: (Int, Iterator[(Array[Byte], Int, Int)]) => Unit = _
  var reduceNumber: Int = _
  private var writerIndex: Array[IndexList] = _

  /**
   * With allData, every non-empty writer is spilled and reclaimed, so all chunks end up free.
   * Otherwise writers are scanned in id order until the spilled bytes reach capacity.
   */
  override def spillOutToNextBuffer(allData: Boolean): Unit = {
    if (allData) {
      val rIter = read()
      while (rIter.hasNext) {
        val e = rIter.next()
        spillOutFunc(e._1, e._2)
        memIndex.freeIndexList(writerIndex(e._1))
      }
      assert(memIndex.size == totalChunkNum)
    } else {
      var totalSpilledSize = 0
      var i = 0
      while (i < reduceNumber && totalSpilledSize < capacity) {
        val index = writerIndex(i)
        val dataSize = index.dataSize()
        if (index.size > flushChunkSizeBar) {
          spillOutFunc(i, getIterator(index))
          memIndex.freeIndexList(index)
          totalSpilledSize += dataSize
        }
        i += 1
      }
    }
  }
  // direct buffer is allocated on first use
  lazy private val bufferWrapper = ByteBuffer.allocateDirect(capacity)

  /**
   * Loops until the tail chunk has atLeastSize free bytes. A tail with less room keeps its unused
   * bytes, and a new chunk is appended after it. When the free list is empty, it spills everything
   * if there are more than 100000 writers and spills partially otherwise, then retries.
   */
  @inline private def allocateIfNeeded(index: IndexList, atLeastSize: Int = 1): Unit = {
    while(index.remain() < atLeastSize) {
      val freeChunk = memIndex.removeHead()
      if (freeChunk == null) {
        spillOutToNextBuffer(reduceNumber > 100000)
      } else {
        index.appendLast(freeChunk)
      }
    }
  }

  override def write(writerId: Int, v: Byte): Unit = {
    val index: IndexList = writerIndex(writerId)
    allocateIfNeeded(index)
    bufferWrapper.put(index.getCurrentPtrAndIncrease(1), v)
  }

  /**
   * Splits the array across chunks: 6000 bytes into an empty list fill 4096 bytes of one chunk and
   * 1904 bytes of the next.
   */
  override def write(writerId: Int, buf: Array[Byte], start: Int, length: Int): Unit = {
    val index: IndexList = writerIndex(writerId)
    var len = 0
    var offset = 0
    while (offset < length) {
      allocateIfNeeded(index)
      val remain = length - offset
      len = Math.min(index.remain, remain)
      bufferWrapper.position(index.getCurrentPtrAndIncrease(len))
      bufferWrapper.put(buf, start + offset, len)
      offset = offset + len
    }
  }

  /**
   * Skips writers with no chunks. Because hasNext advances i, next must follow a hasNext call.
   */
  private def read(): Iterator[(Int, Iterator[(Array[Byte], Int, Int)])] = new Iterator[(Int, Iterator[(Array[Byte], Int, Int)])] {
    var i = 0
    override def hasNext(): Boolean = {
      while (i < reduceNumber && writerIndex(i).isEmpty) {
        i += 1
      }
      i < reduceNumber
    }

    override def next(): (Int, Iterator[(Array[Byte], Int, Int)]) = {
      val r = i
      i += 1
      val index: IndexList = writerIndex(r)
      (r, getIterator(index))
    }
  }

  override def writeInt(writerId: Int, i: Int): Unit = {
    val index = writerIndex(writerId)
    val len = 4
    allocateIfNeeded(index, len)
    bufferWrapper.putInt(index.getCurrentPtrAndIncrease(len), i)
  }

  /**
   * Reserves all 8 bytes at once so both ints land in the same chunk.
   */
  override def writeTwoInt(writerId: Int, a: Int, b: Int): Unit = {
    val index = writerIndex(writerId)
    val len = 8
    allocateIfNeeded(index, len)
    bufferWrapper.putInt(index.getCurrentPtrAndIncrease(4), a)
    bufferWrapper.putInt(index.getCurrentPtrAndIncrease(4), b)
  }

  override def writeShort(writerId: Int, s: Short): Unit = {
    val index = writerIndex(writerId)
    val len = 2
    allocateIfNeeded(index, len)
    bufferWrapper.putShort(index.getCurrentPtrAndIncrease(len), s)
  }

  override def writeLong(writerId: Int, l: Long): Unit = {
    val index = writerIndex(writerId)
    val len = 8
    allocateIfNeeded(index, len)
    bufferWrapper.putLong(index.getCurrentPtrAndIncrease(len), l)
  }

  override def writeDouble(writerId: Int, d: Double): Unit = {
    val index = writerIndex(writerId)
    val len = 8
    allocateIfNeeded(index, len)
    bufferWrapper.putDouble(index.getCurrentPtrAndIncrease(len), d)
  }

  override def writeFloat(writerId: Int, f: Float): Unit = {
    val index = writerIndex(writerId)
    val len = 4
    allocateIfNeeded(index, len)
    bufferWrapper.putFloat(index.getCurrentPtrAndIncrease(len), f)
  }
}
