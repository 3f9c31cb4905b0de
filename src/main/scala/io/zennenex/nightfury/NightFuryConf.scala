/*
 * Names the configuration keys used to look up NightFury settings, and each val holds only the key
 * text, with no default, type or parsing attached. Most keys share the crux.nightfury. prefix. A
 * few use crux.nf., crux.linac., quark.linac. or plain nightfury., so callers and config files
 * should use the constants rather than build keys from a prefix. Some key names state a unit, such
 * as .ms or .kb, and others do not.
 */
package io.zennenex.nightfury

/**
  * User interface for NightFury system.
  */
object NightFuryConf {
  val CruxNFFileAllocator = "crux.nightfury.file.allocator"
  val CruxNFCoordinatorHost = "crux.nightfury.coordinator.host"
  val CruxNFCoordinatorPort = "crux.nightfury.coordinator.port"

  val CruxNFServerDefaultPort = "crux.nightfury.server.default.port"
  val CruxNFClientDefaultPort = "crux.nightfury.client.default.port"
  val CruxNFServerHeartbeatIntervalMS = "crux.nightfury.server.heartbeat.interval.ms"
  val CruxNFCompressCodec = "crux.nightfury.compress.codec"

  val CruxNFNettyThreadPoolNumber = "crux.nightfury.threadpool.number"
  /**
   * The key text is spelled letency, like the val name, and a config file must match it character
   * for character.
   */
  val CruxNFAsyncFlushMessageLetency = "crux.nightfury.async.flush.message.letency"
  val CruxNFMaxRequestInFlight = "crux.nightfury.max.request.inflight"
  val CruxNFMaxMemoryBufferSize = "crux.nightfury.max.memory.size"
  /**
   * Unlike the keys ending in .ms, neither this key nor its val name states a time unit.
   */
  val CruxNFRemoteFetchDataTimeout = "crux.nightfury.fetchdata.timeout"

  /**
    * how much data should be fetched from remote in one batch, in KB
    */
  val CruxNFRemoteFetchMinSizeKB = "crux.nightfury.fetchdata.minsize.kb"

  /**
   * The check interval key has no unit suffix, while its TTL partner on the next line ends in .ms.
   */
  val CruxNFResourceCleanerCheckInterval = "crux.nightfury.resource.cleaner.check.interval"
  val CruxNFResourceCleanerTTLMS = "crux.nightfury.resource.cleaner.ttl.ms"

  val CruxNFRemoteFetchBlockMin = "crux.nightfury.remote.fetch.block.min"
  val CruxNFRemoteFetchBlockMax = "crux.nightfury.remote.fetch.block.max"
  val CruxNFRemoteFetchBlockMaxSizeKB = "crux.nightfury.remote.fetch.block.max.size.kb"

  val CruxNFBigWindow = "crux.nightfury.bigdata.window"
  val CruxNFDataFetchStrategy = "crux.nightfury.data.fetch.strategy"
  val CruxNFShuffleReaderThreadNumber = "crux.nightfury.shuffle.reader.thread.num"
  val CruxNFDimensionLocalReaderThreadNumber = "crux.nightfury.dimension.local.reader.thread.num"

  val CruxNFSocketConnectTimeoutMS = "crux.nightfury.socket.connect.timeout.ms"

  /**
    * The interval of byteBuffer cleanup
    */
  val CruxNFByteBufferUselessCleanupInterval = "crux.nightfury.buffer.useless.cleanup.interval"

  /**
    * When the byteBuffer's ref is zero, it will both in used and cleanup queue
    * If it was still there after CruxNFByteBufferCleanerTTL,It will be force cleaned up
    */
  val CruxNFByteBufferCleanerTTL = "crux.nightfury.buffer.cleaner.ttl"

  val CruxNFNettyConnectionPool = "crux.nightfury.netty.connection.pool"
  val CruxNFNettyChannelNumber = "crux.nightfury.netty.channel.number"

  val CruxNFUseChannelReader = "crux.nightfury.channel.reader"
  /**
   * The key uses the short form pchb, and the factor key that follows is the same text plus
   * .factor.
   */
  val CruxNFPageCacheHappyBucket = "crux.nightfury.pchb"
  val CruxNFPageCacheHappyBucketFactor = "crux.nightfury.pchb.factor"

  val CruxNFShuffleLocalReader = "crux.nightfury.shuffle.local.reader"

  val CruxNFByteBufferPoolAlg = "crux.nightfury.bytebuffer.pool.alg"
  val CruxNFRemoteByteBufferIteratorDebug = "crux.nightfury.remote.bytebuffer.iterator.debug"
  val CruxNFDatapipeReaderThreadNumber = "crux.nightfury.datapipe.reader.thread.number"
  val CruxNFDatapipeDataCompressionFactor = "crux.nightfury.datapipe.compression.factor"

  /**
   * This key and the next two use the crux.nf. prefix instead of crux.nightfury.
   */
  val CruxNFMetricsFlushInteraval = "crux.nf.metrics.flush.interval"

  val CruxNFByteBufMemPoolMaxCapacity = "crux.nf.bytebuf.mempool.max.capacity"

  val CruxNFMessageDebug = "crux.nf.message.debug"

  val CruxLinacServiceEnable = "crux.linac.service.enable"

  /**
   * This key starts with quark. although the neighbouring keys start with crux.
   */
  val LinacNativeServiceEnable = "quark.linac.native.service.enable"
  val CruxNFShuffleFileSizeThreshold = "crux.nightfury.shuffle.file.size.threshold"
  val CruxNFServiceStartMaxRetryTimes = "crux.nightfury.service.start.max.retry.times"
  val CruxNFAsyncReaderTaskNum = "crux.nightfury.async.reader.task.num"

  /**
   * Both GC timer keys start with nightfury. without crux., despite the Linac in their val names.
   */
  val LinacGcTimerEnable = "nightfury.gc.timer.enable"
  val LinacGcTimerInterval = "nightfury.gc.timer.interval"

}
