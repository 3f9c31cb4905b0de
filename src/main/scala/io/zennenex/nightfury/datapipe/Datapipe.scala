package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.service.NetworkHostPort

object Datapipe {

    // Runs on first use of Datapipe, so the client service exists before any client is built.
    DatapipeClientService.initIfNeeded()

    /**
      *
      * @param readerFactoryName 传输数据的格式
      * @param hostPort 协调机地址
      * @param qc      协调机决定每个map如何读 根据qc决定
      */
    def createDatapipeClient[REQUEST](readerFactoryName: String, hostPort: NetworkHostPort, qc: DatapipeQueryContext[REQUEST])
    : DatapipeClient[REQUEST] = {
        val dc: DatapipeClient[REQUEST] = new DatapipeClient[REQUEST](hostPort, readerFactoryName, qc)
        // initialize allocates the id and builds the reader; getReader returns null before this
        // call.
        dc.initialize()
        dc
    }

    /**
      *
      * @param readerFactoryName 传输数据的格式
      * @param hostPort 协调机地址
      * @param qc      协调机决定每个map如何读 根据qc决定
      */
    def createDatapipeIterator[REQUEST](readerFactoryName: String, hostPort: NetworkHostPort, qc: DatapipeQueryContext[REQUEST])
    : DatapipeReaderIterator[REQUEST] =
        // The reader is constructed with the client, which is not returned here.
        createDatapipeClient(readerFactoryName, hostPort, qc).getReader
}
