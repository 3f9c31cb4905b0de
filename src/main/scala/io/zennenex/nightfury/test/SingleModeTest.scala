/*
 * Runs a single-process shuffle: main starts NightFury with an allocator that writes to the
 * working directory, reads key=value arguments and registers one shuffle. It then runs every map
 * task, and only after all of them finish, every reduce task. Map tasks hash generated strings
 * into reduceNum buckets, write them to per-reducer streams and commit. Reduce tasks count the
 * records in their blocks. tinyTaskRunner limits live threads to coreNum through the shared
 * taskRefCounter, which each DemoTask raises when built and lowers when its run ends.
 */
package io.zennenex.nightfury.test

import java.io.{DataOutputStream, _}
import java.util.concurrent.atomic.AtomicInteger

import io.zennenex.nightfury.file.NFFileAllocator
import io.zennenex.nightfury.service.ByteBufferBlockIterator
import io.zennenex.nightfury.NightFury

object SingleModeTest {

  import org.apache.log4j.Logger

  Logger.getRootLogger.setLevel(org.apache.log4j.Level.TRACE)

  val ShuffleId = 0
  var coreNum: Int = 1
  var mapNum: Int = 1
  var reduceNum: Int = 1
  var recordNum = 1000
  var optionsMap: Map[String, String] = _
  /**
   * Counts tasks that have been built but have not finished running.
   */
  private val taskRefCounter: AtomicInteger = new AtomicInteger(0)

  abstract class DemoTask(taskId: Int, taskRef: AtomicInteger) extends Runnable {
    // The increment runs in the constructor, so the runner counts the slot as taken as soon as
    // taskGen returns, before the thread starts.
    taskRef.incrementAndGet()

    override final def run(): Unit = {
      try {
        work()
      } finally {
        // This runs in finally, so a task whose work throws still frees its slot and the runner's
        // wait loop can go on.
        taskRef.decrementAndGet()
      }
    }

    def work(): Unit

  }

  class RecordGenerator extends Iterator[String] {
    var i = 0

    /**
     * Reads the shared recordNum on each call, so setOptions must run before any task is built.
     */
    override def hasNext: Boolean = i < recordNum

    override def next(): String = {
      val res = "woaibeijingtiananmen%s".format(i)
      i += 1
      res
    }
  }

  class MapTask(mapId: Int, taskRef: AtomicInteger) extends DemoTask(mapId, taskRef) {
    override def work(): Unit = {
      val nfWriters = NightFury.getInstance.shuffleManager.localShuffleFileManager.getShuffleWriter(ShuffleId, mapId, reduceNum)
      try {
        val rg = new RecordGenerator()
        val oses = (0 until reduceNum).map(i => new DataOutputStream(nfWriters.getShuffleOutputStream(i))).toArray

        while (rg.hasNext) {
          val r = rg.next()
          val hashCode = r.hashCode()
          // Java % keeps the sign of the hash. For example, hash -7 with reduceNum 3 gives -1,
          // which is shifted to 2, so the bucket stays in [0, reduceNum).
          var bucketId = hashCode % reduceNum
          if (bucketId < 0) {
            bucketId += reduceNum
          }
          oses(bucketId).writeUTF(r)
          oses(bucketId).flush()
        }
        nfWriters.commit(true)
        NightFury.getInstance.shuffleManager.localShuffleFileManager
          .registerMapShuffleInfoToCoord(ShuffleId, mapId, 0, true)
      } catch {
        case e: Throwable => {
          // Marks the output as failed, then rethrows so the error still reaches DemoTask.run.
          nfWriters.commit(false)
          throw e
        }
      }
    }
  }

  class ReduceTask(reduceId: Int, taskRef: AtomicInteger) extends DemoTask(reduceId, taskRef) {
    override def work(): Unit = {
      var recordNum = 0
      val iter = new ByteBufferBlockIterator(ShuffleId, reduceId)
      while (iter.hasNext) {
        val dataInput = new DataInputStream(iter.next())
        try {
          var r = dataInput.readUTF()
          while (r != null) {
            recordNum += 1
            r = dataInput.readUTF()
          }
        } catch {
          // readUTF throws EOFException at the end of a block, which ends that block's loop and
          // keeps its count.
          case e: EOFException => // Do nothing
          case e: Throwable => e.printStackTrace()
        }
      }
      println("Thread-%s: Row number: %s"
        .format(
          Thread.currentThread().getId,
          recordNum))
    }
  }

  class TestNFFileAllocator extends NFFileAllocator {
    override def allocateFile(shuffleId: Int, fileId: Int): File = {
      new File("./shuffle_%s_%s".format(shuffleId, fileId))
    }

    override def hanldeIOException(shuffleFile: File, e: IOException): Unit = ???
  }

  def setOptions(args: Array[String]): Unit = {
    // Each argument needs an '=', or arr(1) throws. Keys are lower-cased and values are not. With
    // duplicate keys, the last one wins.
    optionsMap = args.map(l => l.split("=")).map(arr => (arr(0).toLowerCase, arr(1))).toMap
    mapNum = optionsMap.getOrElse("map", "1").toInt
    reduceNum = optionsMap.getOrElse("reduce", "1").toInt
    coreNum = optionsMap.getOrElse("core", "1").toInt
    recordNum = optionsMap.getOrElse("record", "6000").toInt
  }

  def tinyTaskRunner(taskNum: Int, taskGen: Int => DemoTask): Unit = {
    taskRefCounter.set(0)
    val taskThreads = new Array[Thread](taskNum)
    for (taskId <- 0 until taskNum) {
      // Polls every 10 ms until fewer than coreNum tasks are live.
      while (taskRefCounter.get() >= coreNum) {
        Thread.sleep(10)
      }
      val task = taskGen(taskId)
      taskThreads(taskId) = new Thread(task)
      taskThreads(taskId).start()
    }
    for (taskThread <- taskThreads) {
      taskThread.join()
    }
    assert(taskRefCounter.get() == 0)
  }

  def main(args: Array[String]): Unit = {
    NightFury.newInstance(classOf[TestNFFileAllocator].getName, "localhost", true)
    NightFury.getInstance.init()
    setOptions(args)
    // Do main work
    println("Run map tasks ...")
    NightFury.getInstance.shuffleManager
      .registerNewShuffleInDriver(ShuffleId, mapNum)
    tinyTaskRunner(mapNum, i => new MapTask(i, taskRefCounter))
    println()

    println("Run reduce tasks ...")
    // Reducers start only after every map thread has been joined.
    tinyTaskRunner(reduceNum, i => new ReduceTask(i, taskRefCounter))

  }
}
