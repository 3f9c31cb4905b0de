/*
 * Runs the coordinator service. `init` binds a server on the configured coordinator port and sets
 * up the datapipe helper. `handle` then routes each incoming `NFMessage` by type. Shuffle,
 * dimension-file and result-sink registrations and lookups go to managers taken from the
 * `NightFury` singleton. Several of these cases reply with an ack sent over a new `NettyClient` to
 * the sender, stamped with `self`, so `init` must run before `handle`. Messages that no case
 * matches fall through to the system handler, then to the unknown-message handler.
 */
package io.zennenex.nightfury.service

import io.zennenex.nightfury.datapipe.{DatapipeCoordinatorHelper, NFCreateDatapipeGroup, NFDestroyDatapipeGroup}
import io.zennenex.nightfury.linac.LinacPushShuffleManager
import io.zennenex.nightfury.{NFDimensionFileManager, NFShuffleManager, NightFury}

class NFCoordinator extends NFService(1) {
  // The constructor passes 1 to `NFService`, and this assertion stops construction if the service
  // reports any other handler count.
  assert((getBusHandlerNumber == 1), "Bus number must be 1 in coordinator")

  /**
   * Stays null until `init` runs, yet every ack built in `handle` embeds it.
   */
  var self: NetworkHostPort = _

  val nf = NightFury.getInstance
  val shuffleManager: NFShuffleManager = NightFury.getInstance().shuffleManager
  val linacPushShuffleManager: LinacPushShuffleManager = NightFury.getInstance().linacPushManager
  val dimensionFileManager: NFDimensionFileManager = NightFury.getInstance().dimensionFileManager

  override def init(): Unit = {
    self = NetworkHostPort.newNetworkHostPort("0.0.0.0", nf.nfCoordPort)

    // The value returned by `startServer` replaces the wildcard address, so acks carry that value
    // rather than 0.0.0.0.
    self = startServer(self)

    logInfo(s"New NFCoordinator start as ${self}")

    DatapipeCoordinatorHelper.init()
  }

  override def handle(event: NFMessage): Unit = {
    // Both fallback handlers are built anew for every message, though only the final catch-all
    // case uses them.
    val systemHandler = new SystemMessageHandler(nf.nfServerHostport)
    val unknownMessageHandler = new UnknownMessageHandler("nfcoord")
    event match {
      case heartbeat: NFServerHeartbeat =>
        nf.nfServerManager.handleServerHeartbeat(heartbeat.from, heartbeat.linacPort)
      case getShuffleInfo: NFGetShuffleInfo =>
        val shuffleInfo = shuffleManager.getShuffleInfo(getShuffleInfo.shuffleId, None, getShuffleInfo.from)
        // An unknown shuffle still gets an ack, with map count 0, native flag false and an empty
        // server array, but its no-data map id set stays null.
        new NettyClient(getShuffleInfo.from).sendMsg(new NFGetShuffleInfoAck(self, getShuffleInfo.sessionId, getShuffleInfo.shuffleId, if (shuffleInfo != null) shuffleInfo.mapNum else 0,
          if (shuffleInfo != null) shuffleInfo.isLinacNativeShuffle else false, if (shuffleInfo != null) shuffleInfo.servers.toArray(new Array[NetworkHostPort](0)) else Array.empty[NetworkHostPort], if (shuffleInfo != null) shuffleInfo.noShuffleDataMapIdSet else null));
      case getDimensionFileInfo: NFGetDimensionLocalFileInfo =>
        val info = dimensionFileManager.getDimensionFileInfoFromCoord(getDimensionFileInfo.distributeTableId)
        new NettyClient(getDimensionFileInfo.from).sendMsg(new NFGetDimensionLocalFileInfoAck(self, getDimensionFileInfo.sessionId, info))
      case registerShuffleFileInfo: NFRegisterShuffleInfo =>
        shuffleManager.registerShuffleResultFromExecutor(registerShuffleFileInfo.shuffleId, registerShuffleFileInfo.mapId,
          registerShuffleFileInfo.isLinacNativeShuffle, registerShuffleFileInfo.from, registerShuffleFileInfo.hasShuffleData)
        log.info(s"[NightFury] Register shuffle ${registerShuffleFileInfo.shuffleId} from nfserver ${registerShuffleFileInfo.from}")
        new NettyClient(registerShuffleFileInfo.from).sendMsg(new NFRegisterShuffleInfoAck(self, registerShuffleFileInfo.sessionId))
      case registerDimensionFileInfo: NFRegisterDimensionLocalFileInfo =>
        dimensionFileManager.registerDimensionFileInfoFromExecutor(registerDimensionFileInfo.filePath,
          registerDimensionFileInfo.distributeTableId, registerDimensionFileInfo.from, registerDimensionFileInfo.length, registerDimensionFileInfo.partitionId)
        new NettyClient(registerDimensionFileInfo.from).sendMsg(new NFRegisterDimensionLocalFileInfoAck(self, registerDimensionFileInfo.sessionId))
      case getFileInfo: NFDirectoryFileInfo =>
        // No ack is sent here; the listing instead completes the pending session action identified
        // by the message's session id.
        nf.sessionManager().actionDone(getFileInfo.sessionId, LocalFileMeta(getFileInfo.from, getFileInfo.files))
      case registerResultMapMessage: NFRegisterResultSinkInfo =>
        linacPushShuffleManager.registerResultMap(registerResultMapMessage)
        new NettyClient(registerResultMapMessage.from).sendMsg(new NFRegisterResultSinkInfoAck(self, registerResultMapMessage.sessionId))
      case datapipeGroupCreate: NFCreateDatapipeGroup => {
        DatapipeCoordinatorHelper.handleDatapipeCreate(datapipeGroupCreate, self)
      }
      case datapipeGroupDestroy: NFDestroyDatapipeGroup => {
        DatapipeCoordinatorHelper.handleDatapipeDestroy(datapipeGroupDestroy, self)
      }
      // Any message the system handler's partial function rejects is passed to the unknown-message
      // handler.
      case message => systemHandler.handle.applyOrElse(message, unknownMessageHandler.handle)
    }
  }

  override protected def resourceClean(): Unit = {
    val timeout = nf.nfResourceCleanerTTLMS
    // A TTL of zero or less turns cleanup off entirely.
    if (timeout > 0) {
      nf.shuffleManager.cleanupTimeoutShuffleInfo(timeout)
    }
  }

}
