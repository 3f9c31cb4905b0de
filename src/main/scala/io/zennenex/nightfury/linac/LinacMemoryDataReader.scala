/*
 * Passes data between threads in memory through bounded queues of byte buffers, each registered
 * under a string key. A producer must call createMemoryDataSource before putData, getData or
 * putException can use the key, and closeDataSource drops it. Producer failures go into a side
 * queue that getData checks before and between waits, so they are rethrown on the reading thread.
 * The reader class serves each content request with the next queued buffer.
 */
package io.zennenex.nightfury.linac

import java.nio.ByteBuffer
import java.util.concurrent.{ConcurrentHashMap, LinkedBlockingQueue, TimeUnit}

import io.zennenex.nightfury.log.Logging

object LinacMemoryDataReader extends Logging {

  /**
   * Builds keys like "__csv_7_3" for format "csv", scanId 7 and taskId 3; the assert fails if
   * format has any uppercase letter, digit or other non-lowercase character.
   */
  def genKey(format: String, scanId: Long, taskId: Long): String = {
    assert(format.forall(_.isLower))
    s"__${format}_${scanId}_${taskId}"
  }

  /**
   * Shared by all threads; each key maps to one buffer queue plus its exception queue.
   */
  val dataMap = new ConcurrentHashMap[String, QueueWithException]()
  val MEMORY_DATA_READ_TIMEOUT = System.getProperty("nf.mem.data.read.timeout", 60 * 1000 + "").toLong
  val MAX_BUFFER_BYTES_SIZE = 100 * 1024 * 1024
  val DEFAULT_MAX_BYTEBUFFER_NUM = 20
  val EXCEPTION_CHECK_INTERVAL_MS = 3000

  def createMemoryDataSource(key: String, colsHint: Int = -1, sizeHint: Int = -1) = {
    // For example, colsHint 1000 gives estSize 16,384,000, and 104,857,600 / 16,384,000 = 6
    // buffers; narrow tables are capped at 20 buffers and very wide ones get at least 1.
    val bufferLimit: Int = if (sizeHint == -1) {
      if (colsHint != -1 && colsHint >= 0) {
        // estimated buffer size: 16 KB per column
        val estSize = 1024 * math.max(colsHint, 1) * 16
        math.max(math.min(MAX_BUFFER_BYTES_SIZE / estSize, DEFAULT_MAX_BYTEBUFFER_NUM), 1)
      } else {
        5
      }
    } else {
      sizeHint
    }
    logInfo(s"Create memory data source key: $key, cols: $colsHint, bufferLimit: $bufferLimit")
    val queue = new LinkedBlockingQueue[ByteBuffer](bufferLimit)
    val qwe = QueueWithException(queue)
    // Creating a key that is still registered throws instead of replacing its queue.
    val prev = dataMap.putIfAbsent(key, qwe)
    if (prev != null) {
      throw new RuntimeException(s"Should not happen, recreate memory data source key ${key}")
    }
  }

  def putData(key: String, data: ByteBuffer) = {
    val qwe = dataMap.get(key)
    if (qwe == null) {
      throw new RuntimeException(s"Should not happen, memory data source key $key is missing.")
    }
    val queue = qwe.queue
    // Blocks the producer while the queue is full, giving up after five minutes.
    val succ = queue.offer(data, 5, TimeUnit.MINUTES)
    if (!succ) {
      throw new RuntimeException(s"Linac is really slow, there are no data consumed more than 5 minutes.")
    }
  }

  def putException(key: String, ex: Throwable) = {
    val qwe = dataMap.get(key)
    if (qwe == null) {
      log.warn(s"Should not happen, memory data source key $key is missing.")
    } else {
      // A missing key or a null exception is only logged and then dropped.
      if (ex == null) {
        log.warn(s"Should not happen, memory data source key $key exception is null.")
      } else {
        val exqueue = qwe.ex
        exqueue.offer(ex)
      }
    }
  }

  def timeout(startTs: Long, timeoutInMs: Long): Boolean =
    System.nanoTime - startTs > timeoutInMs * 1000000

  def checkException(qwe: QueueWithException) = {
    // Rethrows the oldest queued producer exception on the caller's thread.
    if (qwe.ex.peek() != null) {
      val ex = qwe.ex.poll()
      if (ex != null) {
        throw ex
      } else {
        throw new NullPointerException("weird case")
      }
    }
  }

  def getData(key: String, timeoutInMs: Long): ByteBuffer = {
    val qwe = dataMap.get(key)
    if (qwe == null) {
      throw new RuntimeException(s"Should not happen, memory data source key $key is missing.")
    }
    checkException(qwe)
    val queue = qwe.queue
    val nanoTime = System.nanoTime()
    var buffer: ByteBuffer = null
    while (buffer == null) {
      // Waits in 3-second slices so producer failures show up early; the timeout is checked only
      // after an empty slice, so the wait can overrun it by up to one slice.
      buffer = queue.poll(EXCEPTION_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
      if (buffer == null) {
        if (timeout(nanoTime, timeoutInMs)) {
          throw new RuntimeException(s"Cannot get memory data after timeout ${timeoutInMs}ms.")
        }
        checkException(qwe)
      }
    }
    buffer
  }

  def closeDataSource(key: String): Unit = {
    logInfo(s"Remove memory data source key: $key")
    dataMap.remove(key)
  }
}

class LinacMemoryDataReader(fd: Int, fileProtocol: String) extends
  LinacReader(fd, fileProtocol, true, LinacReaderType.MemoryReader) {

  import LinacMemoryDataReader._

  override def getFileContent(position: Long, length: Int): ByteBuffer = {
    // position and length are all unused
    LinacMemoryDataReader.getData(filePath, MEMORY_DATA_READ_TIMEOUT)
  }

  override def close(): Unit = {
  }

  override def getLength(): Long = {
    return -1
  }

}
