/*
 * Runs the client-side message service. It binds a server on a configured host and the client
 * port, then sends each create-group ack to the session manager and each group send response to
 * the matching reader iterator. The companion object builds one shared instance under a lock.
 * Starting its handler thread is a separate, one-time step, and getClientServiceWithInit does both
 * steps in that order. Any other message is logged and thrown.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service.{NFMessage, NFService, NFVerifyConnectionMsg, NetworkHostPort, SystemMessageHandler}

class DatapipeClientService(threadNum: Int) extends NFService(threadNum) {
  private val nf = NightFury.getInstance()
  private var self: NetworkHostPort = null

  override def init() {
    val host = {
      val v = System.getProperty("nf.datapipe.client.host.service")
      if (v == null) "0.0.0.0" else v
    }

    // With retryNewPort set, the bound address can differ from the one requested, so it is stored
    // in self. Both getHostport and the verify-connection handler use it, and until init runs it
    // is null.
    self = this.startServer(NetworkHostPort.newNetworkHostPort(host, nf.nfClientPort), retryNewPort = true)
  }

  override protected def handle(event: NFMessage) {
    event match {
      case e: NFCreateDatapipeGroupAck =>
        nf.sessionManager.actionDone(e.sessionId, e)

      case e: NFDatapipeGroupSendResponse =>
        val iterId = DatapipeReaderIteratorId(e.datapipeGroupId, e.readerId)
        val clientIter = DatapipeReaderIterator.getIterator(iterId)
        // A response whose group and reader pair has no registered iterator is dropped with only a
        // warning.
        if (clientIter == null) {
          logWarning(f"[NightFury] No iterator for ${iterId}")
        } else {
          clientIter.addResponseData(e.genResponse)
        }

      // Pooled senders (UDF acks, datapipe responses) verify their channel to this service first.
      case e: NFVerifyConnectionMsg =>
        new SystemMessageHandler(self).handle(e)

      case m: NFMessage =>
        log.error(f"[NightFury] Unsupported message ${m.getClass.getSimpleName} in clientservice")
        throw new RuntimeException(f"Unsupported message ${m.getClass.getSimpleName} in clientservice")
    }

  }

  override protected def resourceClean() {}
  def getHostport(): NetworkHostPort = { self }
}

object DatapipeClientService {
  /**
   * The handler thread count defaults to 4. A non-numeric value makes toInt throw when the object
   * is first used.
   */
  private val DatapipeClientHandlerNumber = System.getProperty("crux.datapipe.client.handler.number", "4").toInt
   
  private var instance: DatapipeClientService = null
  private var clientServiceThread: Thread = null
  private var isInit = false
  private val lock = new Array[Byte](0)
  
  def getClientService(): DatapipeClientService = {
    if(instance == null) {
      lock.synchronized {
        // The check is repeated inside the lock so that two racing callers cannot both construct
        // and init a server.
        if(instance == null) {
          instance = new DatapipeClientService(DatapipeClientHandlerNumber);
          instance.init
        }
      }
    }
    return instance
  }
  
  def getClientServiceWithInit(): DatapipeClientService = {
    val ins = getClientService
    initIfNeeded
    ins
  }
  
  def initIfNeeded() {
    if(!isInit) {
      lock.synchronized {
        if(!isInit) {
          // The flag is set before the thread starts, so a second caller waiting on the lock skips
          // starting it again.
          isInit = true
          clientServiceThread = new Thread(getClientService)
          clientServiceThread.start
          
        }
      }
    }
  }
}
