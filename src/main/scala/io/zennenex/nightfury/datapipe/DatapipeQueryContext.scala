/*
 * Pairs the coordinator address and a resource id with a source for the request partition.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.service.NetworkHostPort

abstract class DatapipeQueryContext[REQUEST](val coordHostport: NetworkHostPort, val rsId: DatapipeResourceID) {

  def getDatapipePartition: DatapipePartition[REQUEST]
}
