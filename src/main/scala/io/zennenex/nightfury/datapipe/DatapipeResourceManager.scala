/*
 * Tracks datapipe readers by (dpId, partition) key. It builds them through reader factories that
 * are loaded by class name and cached per name. createDatapipeReader resolves the factory, builds
 * a reader and registers it. getDatapipeReader looks a reader up and refreshes its contact time,
 * and closeDatapipeResourceMeta removes and closes it. A factory class that fails to load is
 * replaced by one whose readers report that error from read. The companion object lazily builds
 * one shared manager.
 */
package io.zennenex.nightfury.datapipe

import java.util.concurrent.ConcurrentHashMap

import io.zennenex.nightfury.service.NetworkHostPort

class DatapipeResourceManager {

  private val dataResourceReader: ConcurrentHashMap[DatapipeReaderIteratorId, DatapipeReader] =
    new ConcurrentHashMap[DatapipeReaderIteratorId, DatapipeReader]()
  private val readerFactoryCache = new ConcurrentHashMap[String, DatapipeReaderFactory]()

  /**
   * Carries a factory-loading failure to read time: each read returns no serde, finished set to
   * true, and the original throwable.
   */
  class ExceptionDatapipeReaderFactory(t: Throwable) extends DatapipeReaderFactory {
    override def getDatapipeReader(target: NetworkHostPort, rsId: DatapipeResourceID, dpId: Long, readerId: Int): DatapipeReader = {
      new DatapipeReader(target, rsId, dpId, readerId) {
        override def read(requestBytes: Array[Byte]): (DatapipeSerde[_], Boolean, Throwable) = {
          (null, true, t)
        }
      }
    }
  }

  def init(): Unit = {

  }

  private def getDatapipeResourceReaderFactory(factoryName: String): DatapipeReaderFactory = {
    var ins = readerFactoryCache.get(factoryName)
    if (ins == null) {
      try {
        ins = Class.forName(factoryName).newInstance().asInstanceOf[DatapipeReaderFactory]
      } catch {
        // Failures are cached as well, so a bad class name is not reloaded on later calls.
        case t: Throwable => {
          ins = new ExceptionDatapipeReaderFactory(t)
        }
      }
      readerFactoryCache.put(factoryName, ins)
    }
    ins
  }

  def createDatapipeReader(target: NetworkHostPort, factoryName: String, rsid: DatapipeResourceID, dpid: Long, readerid: Int): DatapipeReader = {
    val factory = getDatapipeResourceReaderFactory(factoryName)
    val reader = factory.getDatapipeReader(target, rsid, dpid, readerid)
    dataResourceReader.put(DatapipeReaderIteratorId(dpid, readerid), reader)
    reader
  }

  def getDatapipeReader(dpid: Long, readerid: Int): DatapipeReader = {
    val reader = dataResourceReader.get(DatapipeReaderIteratorId(dpid, readerid))
    if (reader != null) {
       reader.refreshContactTime()
    }
    reader
  }

  /**
   * Returns the removed reader, or null if none was registered under that key.
   */
  def closeDatapipeResourceMeta(dpId: Long, readerId: Int): DatapipeReader = {
    val reader = dataResourceReader.remove(DatapipeReaderIteratorId(dpId, readerId))
    if (reader != null) {
      reader.close()
    }
    reader
  }
}

object DatapipeResourceManager {
  private var instance: DatapipeResourceManager = null
  private val lock = new Array[Byte](0)
  def getInstance(): DatapipeResourceManager = {
    if (instance == null) {
      lock.synchronized {
        if (instance == null) {
          instance = new DatapipeResourceManager()
        }
      }
    }
    return instance
  }
}
