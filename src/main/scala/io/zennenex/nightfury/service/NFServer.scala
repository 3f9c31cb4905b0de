/*
 * Runs a per-node network service that hands shuffle-block, dimension-file and directory-listing
 * requests to background threads and routes the matching acknowledgements back to waiting sessions
 * or shuffle iterators. It also reports itself to the coordinator by heartbeat. init binds the
 * server, starts the two disk readers and the file-manager thread, and optionally starts the
 * native service. It then schedules the first heartbeat, and each heartbeat schedules the next.
 * handle dispatches each message by type, falling back to the system handler and then the
 * unknown-message handler. resourceClean drops timed-out shuffle state, readers and iterators.
 */
package io.zennenex.nightfury.service

import io.zennenex.linac.LinacNativeHandle
import io.zennenex.linac.config.LinacDBConfigPB
import io.zennenex.nightfury.datapipe.{DatapipeServerHelper, NFDatapipeGroupSendRequest, NFDestroyDatapipeGroup, NFDestroyDatapipeIterator}
import io.zennenex.nightfury.{NightFury, ShuffleInfo}
import io.zennenex.nightfury.log.Logging

import java.util.TimerTask

/**
  * Night Fury Server (NFServer)
  * The NFServer is responsible for:
  * a) Receive read shuffle data command and get the data from local file with 'ShuffleDataDiskReader'.
  */
class NFServer(val coordAddr: NetworkHostPort, val busHandlerNumber: Int, val linacNativeServiceEnabled: Boolean)
  extends NFService(busHandlerNumber) with Logging {
  /**
   * Set by init. Heartbeats are skipped while it is null, so none are sent before the server is
   * bound.
   */
  var self: NetworkHostPort = _
  val nf = NightFury.getInstance
  /**
   * Stays 0 unless the native service is enabled, but it is sent in every heartbeat either way.
   */
  var linacNativeServicePort: Int = _

  /**
   * Created by the first heartbeat that runs after self is set, and reused by later heartbeats.
   */
  var nettyClientToCoord: NettyClient = _

  private var shuffleDataDiskReader: ShuffleDataDiskReader = _
  private var dimensionLocalDiskReader: DimensionDataDiskReader = _

  private var localFileManager: LocalFileManager = _

  /**
   * Each run sends at most one heartbeat and then schedules a new task one interval later. The
   * schedule call sits outside the try, so a failed send is only logged and the heartbeat chain
   * continues.
   */
  class HeartbeatTask extends TimerTask {
    override def run(): Unit = {
      try {
        if (self != null) {
          if (nettyClientToCoord == null) {
            nettyClientToCoord = new NettyClient(nf.nfCoordHostport, false)
          }
          nettyClientToCoord.sendMsg(new NFServerHeartbeat(self, linacNativeServicePort))
        }
      } catch {
        case e: Throwable => log.warn("[NightFury] Error happened when communicate with coordinator", e)
      }
      nf.clock.schedule(new HeartbeatTask(), nf.nfServerHeartbeatInterval)
    }
  }

  override def init(): Unit = {
    // The address actually bound is kept in self, and both the heartbeats and the native service
    // config read it.
    self = startServer(NetworkHostPort.newNetworkHostPort("0.0.0.0", nf.nfServerPort), retryNewPort = true)

    logInfo(s"New NFServer start as $self")

    /**
      * Data fetch Threads
      */
    shuffleDataDiskReader = new ShuffleDataDiskReader
    shuffleDataDiskReader.start()
    dimensionLocalDiskReader = new DimensionDataDiskReader
    dimensionLocalDiskReader.start()

    /**
      * Local File management thread
      */
    localFileManager = new LocalFileManager()
    localFileManager.start()

    // Must run after self is assigned, because the config carries this server's host and port next
    // to the coordinator's.
    if (linacNativeServiceEnabled) {
      val builder = LinacDBConfigPB.ServiceConfig.newBuilder()
        .setNfCoordinate(LinacDBConfigPB.NetWorkHostPort.newBuilder().setHost(nf.nfCoordHostport.host).setPort(nf.nfCoordHostport.port).build())
        .setNfServer(LinacDBConfigPB.NetWorkHostPort.newBuilder().setHost(self.host).setPort(self.port).build())

      // The port returned by the native service is what later heartbeats advertise.
      linacNativeServicePort = LinacNativeHandle.initService(builder.build().toByteArray)
      println(s"Init linac native service on port: $linacNativeServicePort")
    }

    /**
      * Start the periodic heartbeat to the coordinator.
      */
    nf.clock.schedule(new HeartbeatTask, nf.nfServerHeartbeatInterval)
  }

  override def handle(event: NFMessage): Unit = {
    val nf = NightFury.getInstance()
    /**
      * Following are for handling system messages.
      **/
    val systemHandler = new SystemMessageHandler(nf.nfServerHostport)
    /** Fallback for messages that no other handler accepts */
    val unknownMessageHandler = new UnknownMessageHandler(serviceName = "nfserver")

    event match {
      case e: NFGetReduceBlockData =>
        if (debugMessage) {
          logInfo(s"Recv NFGetReduceBlockData" +
            s" Session-${e.sessionId} iter ${e.iterId} ${e.shuffleId} ${e.reduceId}")
        }
        // The disk read is queued for the reader thread, so the message handler does not block on
        // file I/O.
        shuffleDataDiskReader.putEvent(e)
      case e: NFGetReduceBlockDataAck =>
        if (debugMessage) {
          logInfo(s"Recv NFGetReduceBlockDataAck" +
            s" Session-${e.sessionId} iter ${e.iterId} ${e.shuffleId} ${e.reduceId}")
        }
        // Returns null when no iterator is registered under this id, for example after the
        // iterator cleanup in resourceClean has removed it.
        val iter = ByteBufferBlockIteratorCommon.getShuffleIterator(e.iterId)
        if (iter == null) {
          // With no iterator to receive them, blocks carried by a non-empty ack whose first result
          // is not EOF are freed here. An empty ack, or one whose head is EOF, is only ignored.
          if (e.fetchResults.nonEmpty && !e.fetchResults.head.isEOF) {
            val msgInfoString = "Head:%s,Tail:%s".format(e.fetchResults.head, e.fetchResults.tail)
            log.error("[NightFury] Can't find shuffle iterator id %s, msg info %s".format(e.iterId, msgInfoString))
            for (i <- 0 until e.fetchResults.length) {
              if (e.fetchResults(i) != null) {
                e.fetchResults(i).freeMemoryByCallee()
              }
            }
          }
        } else {
          iter.receiveRemoteDataBlocks(e)
        }
      case e: NFGetDimensionLocalFileData =>
        dimensionLocalDiskReader.putEvent(e)
      case e: NFGetDimensionLocalFileDataAck =>
        nf.sessionManager.actionDone(e.sessionId, e.data)
      case e: NFRegisterShuffleInfoAck =>
        nf.sessionManager.actionDone(e.sessionId)
      case e: NFRegisterResultSinkInfoAck =>
        nf.sessionManager.actionDone(e.sessionId)
      case e: NFRegisterDimensionLocalFileInfoAck =>
        nf.sessionManager.actionDone(e.sessionId)
      case e: NFGetDimensionLocalFileInfoAck =>
        nf.sessionManager.actionDone(e.sessionId, e.fileInfo)
      case e: NFGetShuffleInfoAck =>
        log.info("[NightFury] Receive shuffle info from coord %s".format(e))
        // The server list and the no-data maps are filled after construction from the ack. An
        // unknown shuffle comes without a no-data map set and gives no info, so the caller fails.
        val si = if (e.shuffleDataSet == null) null else ShuffleInfo(e.shuffleId, e.mapNums, e.isLinacNativeShuffle, false)
        if (si != null) {
          e.serverInfo.foreach(s => si.servers.add(s))
          // Merges the ack's set into the new info's no-data map id set.
          si.noShuffleDataMapIdSet.or(e.shuffleDataSet)
        }
        nf.sessionManager.actionDone(e.sessionId, si)
      case e: NFMarkShuffleResourceTimeout =>
        /** The shuffle resource will be fast cleaned up */
        nf.shuffleManager.markShuffleInfoTimeOutForFastCleanupInNFServer(e.shuffleId)
        nf.shuffleManager.localShuffleFileManager.markShuffleFileTimeOutForFastCleanupInNFServer(e.shuffleId)
      case e: NFFreeShuffleReaderByIteratorId =>
        NightFury.getInstance().shuffleManager.localShuffleFileManager.closeReaderIterator(e.iterId)
      case e: NFDatapipeGroupSendRequest =>
        DatapipeServerHelper.getInstance().addReqest(e)
      case destroy: NFDestroyDatapipeGroup =>
        log.info("Destroy datapipe group")
      case destroy: NFDestroyDatapipeIterator =>
        log.info("Destroy datapipe group iterator")
      case e: NFListDirectoryFilesMessage =>
        localFileManager.putEvent(e)

      /** For system management */
      case any: NFMessage => systemHandler.handle.applyOrElse(any, unknownMessageHandler.handle)
    }
  }

  override def close(): Unit = {
    // The base service is closed before the reader and file-manager threads are shut down.
    super.close()
    shuffleDataDiskReader.shutdown()
    dimensionLocalDiskReader.shutdown()
    localFileManager.shutdown()
  }

  /**
    * Inherit from NFService.
    * Clean up timed-out resources.
    */
  override protected def resourceClean(): Unit = {
    val timeout = nf.nfResourceCleanerTTLMS
    // A TTL of zero or less turns off every cleanup below.
    if (timeout > 0) {
      if (!nf.isCoordinator) {
        /** Only non-coordinator nodes clean up shuffle information here */
        nf.shuffleManager.cleanupTimeoutShuffleInfo(timeout)
      }
      // Unlike the shuffle-info cleanup above, these cleanups run on coordinator and
      // non-coordinator nodes alike.
      nf.shuffleManager.localShuffleFileManager.cleanupUselessReaderIterator(timeout)
      nf.shuffleManager.localShuffleFileManager.cleanupUselessShuffleFile(timeout)
      ByteBufferBlockIteratorCommon.cleanupUselessByteBufferBlockIterator(timeout)
    }
  }
}
