/*
 * Describes a partition by its index and candidate locations, and builds the serialized request
 * for one location.
 */
package io.zennenex.nightfury.datapipe

import io.zennenex.nightfury.service.NetworkHostPort

abstract class DatapipePartition[REQUEST](idx: Int, locs: Array[NetworkHostPort]) {
  def index = idx
  def locations = locs
  def getRequest(isFirstTime: Boolean, loc: NetworkHostPort): DatapipeSerde[REQUEST]
}
