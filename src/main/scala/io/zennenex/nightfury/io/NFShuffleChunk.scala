/*
 * Keeps a process-wide pool of MemBuffers. Allocation reuses a pooled buffer or builds a new one
 * from NightFury settings, and freeing closes the buffer and returns it to the pool.
 */
package io.zennenex.nightfury.io

import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.nightfury.NightFury

object NFShuffleChunk {

  val memPools = new LinkedBlockingQueue[MemBuffer]()

  def mallocBufferedMemory(): MemBuffer = {
    var res: MemBuffer = memPools.poll()
    if (res == null) {
      res = MemBuffer(new CompressMemory(CompressCodec.lzfEnabled),
        SharedWriterBuffer.getSharedWriterBuffer(NightFury.getInstance.memBufSize))
    }
    res.inUse = true
    res
  }

  def freeBufferMemory(memBuffer: MemBuffer): Unit = {
    // The inUse check turns a second free of the same buffer into a no-op, so it is pooled only
    // once.
    if (memBuffer.inUse) {
      memBuffer.inUse = false
      memBuffer.close()
      memPools.put(memBuffer)
    }
  }

}
