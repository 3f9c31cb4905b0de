/*
 * Loops draining send requests from a shared queue, finds or creates the matching data pipe
 * reader, reads from it and replies with the result or the error. A finished or failed read closes
 * the reader's resource metadata before the reply goes out. close() only sets a volatile flag, so
 * the loop ends once the current iteration completes.
 */
package io.zennenex.nightfury.datapipe

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import io.zennenex.nightfury.service.TimingModel
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.service.NetworkHostPort

class DatapipeServerHandler(dataBus: LinkedBlockingQueue[NFDatapipeGroupSendRequest]) extends Runnable with Logging {
  private val self: NetworkHostPort = NightFury.getInstance.nfServerHostport
  @volatile private var isClosed = false
  private val nf = NightFury.getInstance

  override def run(): Unit = {
    while (!isClosed) {
      // A timed poll rather than a blocking take lets an idle loop see isClosed at least every 100
      // ms.
      val e = dataBus.poll(100, TimeUnit.MILLISECONDS);
      if (e != null) {
        val reader = if (e == null) null
        else if (e.isCreateMessage) nf.datapipeResourceManager.createDatapipeReader(e.from, e.factoryName, e.rsId, e.datapipeGroupId, e.readerId)
        else nf.datapipeResourceManager.getDatapipeReader(e.datapipeGroupId, e.readerId)

        // A missing reader is only logged, and no response is sent back.
        if (reader == null) {
          log.warn("[NightFury] Can't find data pipe reader-[dpid:%s, readerid:%s]".format(e.datapipeGroupId, e.readerId))
        } else {
          try {
            val res = reader.read(e.reqBinary)
            val hasFinish = res._2
            if (hasFinish) {
              nf.datapipeResourceManager.closeDatapipeResourceMeta(e.datapipeGroupId, e.readerId)
            }
            e.metric.markTime(TimingModel.RESPONSE_SENT_TO_PIPELINE)
            val msg = new NFDatapipeGroupSendResponse(self, e.datapipeGroupId,
              e.readerId, hasFinish, res._3, res._1)
                .setTimingMetric(e.metric)
            msg.serByteBuf()
            reader.sendMsg(msg)
          } catch {
            case e1: Throwable => {
              log.warn("[NightFury] Exception happened when read data", e1)
              // On any failure the meta is closed and a final reply marked finished and carrying
              // the Throwable is sent; if sending that fails too, it is only logged.
              nf.datapipeResourceManager.closeDatapipeResourceMeta(e.datapipeGroupId, e.readerId)
              try {
                val msg = new NFDatapipeGroupSendResponse(self, e.datapipeGroupId,
                  e.readerId, true, e1, null)
                    .setTimingMetric(e.metric)
                msg.serByteBuf()
                reader.sendMsg(msg)
              } catch {
                case ee: Throwable =>
                  log.warn("NightFury] Exception happened when send exception", ee)
              }
            }
          }
        }
      }
    }
  }

  def close(): Unit = {
    isClosed = true
  }
}
