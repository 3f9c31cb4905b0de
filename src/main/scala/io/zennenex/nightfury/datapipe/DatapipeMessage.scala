/*
 * Defines the datapipe control and data messages passed between nodes, and registers their wire
 * encoders and decoders in NFMessage's Serializer and DeSerializer tables, keyed by message id.
 * Each encoder writes the common message head first and then the message's own fields, and its
 * decoder reads them back in the same order. Requests and responses carry their payload as a
 * length-prefixed block that the receiver keeps undecoded, followed by a TimingMetric stamped on
 * each side. When the compression factor is non-negative, a response must be pre-encoded by
 * serByteBuf before its encoder runs.
 */
package io.zennenex.nightfury.datapipe

import io.netty.buffer.{ByteBuf, PooledByteBufAllocator}
import io.zennenex.nightfury.NightFury
import io.zennenex.nightfury.service._

class NFCreateDatapipeGroup(from: NetworkHostPort, sessionId: Long) extends NFMessage(from, Message.NFCreateDatapipeGroup, sessionId)

/**
 * The group id is appended as a long right after the message head.
 */
class NFCreateDatapipeGroupAck(from: NetworkHostPort, val datapipeGroupId: Long, sessionId: Long) extends NFMessage(from, Message.NFCreateDatapipeGroupAck, sessionId)

/**
 * Sent without a session, so the head carries -1 as the session id.
 */
class NFDestroyDatapipeGroup(from: NetworkHostPort, val datapipeGroupId: Long) extends NFMessage(from, Message.NFDestroyDatapipeGroup, -1L)

class NFDestroyDatapipeIterator(from: NetworkHostPort, val datapipeGroupId: Long, val iterId: Int) extends NFMessage(from, Message.NFDestroyDatapipeIterator, -1L)

class NFDatapipeGroupSendRequest(from: NetworkHostPort, val factoryName: String, val rsId: DatapipeResourceID,
                                 val datapipeGroupId: Long, val readerId: Int, val req: DatapipeSerde[_])
  extends NFMessage(from, Message.NFDatapipeGroupSendRequest, -1L) {
  /**
   * Filled only by the decoder: it holds the length-prefixed block, whose first byte is the 0/1
   * flag for whether req was present, followed by req's own encoding.
   */
  var reqBinary: Array[Byte] = null

  def isCreateMessage = factoryName != null

  /**
   * A decoded request always has req set to null and keeps its payload in reqBinary instead.
   */
  def isCloseMessage = req == null

  /**
   * Created with the message; the encoder stamps REQUEST_BEFORE_NETTY_SENT on it and appends it
   * after the payload.
   */
  val metric = new TimingMetric()

  /**
   * Returns this so the call can be chained onto construction.
   */
  def setTime(_sessionStartTime: Long, _reqTime: Long): this.type = {
    metric.markTime(TimingModel.SESSION_START, _sessionStartTime)
    metric.markTime(TimingModel.REQUEST_APP_SENT, _reqTime)
    this
  }
}

class NFDatapipeGroupSendResponse(from: NetworkHostPort, val datapipeGroupId: Long, val readerId: Int,
                                  val hasFinish: Boolean,
                                  val t: Throwable,
                                  val resp: DatapipeSerde[_])
  extends NFMessage(from, Message.NFDatapipeGroupSendResponse, -1L) {
  /**
   * Set by the decoder when compression is off or the payload is no longer than the factor;
   * otherwise dataTobeDeser holds the payload.
   */
  var respBinary: Array[Byte] = null
  private var metric: TimingMetric = null
  /**
   * Output of serByteBuf: the pooled buffer, its backing array, the absolute start offset and the
   * byte count. The encoder copies straight from the array and then frees the buffer.
   */
  var respBuf: (ByteBuf, Array[Byte], Int, Int) = null
  var dataCompressedLen: Int = -1
  var dataTobeDeser: ByteBuf = null
  var dataActualLength: Int = -1

  def genResponse(): Response = {
    new Response(from, respBinary, dataCompressedLen, t, hasFinish, dataTobeDeser, dataActualLength).setTimingMetric(getTimingMetric())
  }

  /**
   * Encodes resp into a scratch pooled buffer, writes its uncompressed length as an int into a
   * second buffer, and lets compressBytebufIfNeed append the bytes after it. Because array() is
   * used, both buffers must be heap-backed. For a 65536-byte payload the block starts with the int
   * 65536, and the recorded length counts those 4 prefix bytes.
   */
  def serByteBuf(): Unit = {
    if (resp != null) {
      val dataBuf = DataTransferByteBufPool.getInstance().malloc()
      val compressedDataBuf = DataTransferByteBufPool.getInstance().malloc()
      val dataBufStartPos = dataBuf.writerIndex()
      val compressedDataBufStartPos = compressedDataBuf.writerIndex()
      resp.writeToBytebuf(dataBuf)
      val dataActualLength = dataBuf.writerIndex() - dataBufStartPos
      compressedDataBuf.writeInt(dataActualLength)
      NFMessage.compressBytebufIfNeed(dataBuf.array(), dataBuf.arrayOffset() + dataBufStartPos,
        dataActualLength, compressedDataBuf)
      // The scratch buffer is emptied and returned at once; only compressedDataBuf lives on until
      // the encoder frees it.
      dataBuf.clear()
      NFMessage.compressCodecLocalCache.get().freeDataBuf(dataBuf)
      val compressedDataActualLength = compressedDataBuf.writerIndex() - compressedDataBufStartPos
      respBuf = (compressedDataBuf, compressedDataBuf.array(),
        compressedDataBuf.arrayOffset() + compressedDataBufStartPos, compressedDataActualLength)
    }
  }

  /**
   * This form of writeBytes copies from bb's reader index without moving it, so the caller must
   * skip the copied bytes itself.
   */
  def addRespBufForDeser(bb: ByteBuf, copyLen: Int, actualLen: Int): Unit = {
    val dataBuf = DataTransferByteBufPool.getInstance().malloc()
    dataBuf.writeBytes(bb, bb.readerIndex(), copyLen)
    this.dataCompressedLen = copyLen
    this.dataTobeDeser = dataBuf
    this.dataActualLength = actualLen
  }

  override def toString(): String = s"Datapipe-$datapipeGroupId-$readerId"

  def setTimingMetric(tm: TimingMetric): this.type = {
    metric = tm
    this
  }

  /**
   * Creates the metric on first use, so a response built without setTimingMetric still has one to
   * stamp.
   */
  def getTimingMetric(): TimingMetric = {
    if (metric == null)
      metric = new TimingMetric()
    metric
  }
}

object DatapipeMessage {
  /**
   * A presence flag, then the key length and bytes: a 3-byte key takes 1 + 4 + 3 = 8 bytes, and a
   * null id takes one byte.
   */
  private def writeResourceId(rsId: DatapipeResourceID, bb: ByteBuf): Unit = if (rsId == null)
    bb.writeByte(0)
  else {
    bb.writeByte(1)
    bb.writeInt(rsId.uniqKey.size)
    bb.writeBytes(rsId.uniqKey)
  }

  private def readResourceId(bb: ByteBuf): DatapipeResourceID = if (bb.readByte() == 0)
    null
  else {
    val len = bb.readInt();
    val key = new Array[Byte](len);
    bb.readBytes(key);
    new DatapipeResourceID(key)
  }

  // These registrations run when the object is initialized.
  NFMessage.Serializer(Message.NFCreateDatapipeGroup.id) = (nm, bb) => {
    val m = nm.asInstanceOf[NFCreateDatapipeGroup]
    NFMessage.writeMessageHead(bb, m)
  }
  NFMessage.DeSerializer(Message.NFCreateDatapipeGroup.id) = bb => {
    val mh = NFMessage.readMessageHead(bb)
    new NFCreateDatapipeGroup(mh.from, mh.sessionId)
  }

  NFMessage.Serializer(Message.NFCreateDatapipeGroupAck.id) = (nm, bb) => {
    val m = nm.asInstanceOf[NFCreateDatapipeGroupAck]
    NFMessage.writeMessageHead(bb, m)
    bb.writeLong(m.datapipeGroupId)
  }
  NFMessage.DeSerializer(Message.NFCreateDatapipeGroupAck.id) = bb => {
    val mh = NFMessage.readMessageHead(bb)
    new NFCreateDatapipeGroupAck(mh.from, bb.readLong(), mh.sessionId)
  }


  NFMessage.Serializer(Message.NFDestroyDatapipeGroup.id) = (nm, bb) => {
    val m = nm.asInstanceOf[NFDestroyDatapipeGroup]
    NFMessage.writeMessageHead(bb, m)
    bb.writeLong(m.datapipeGroupId)
  }
  NFMessage.DeSerializer(Message.NFDestroyDatapipeGroup.id) = bb => {
    val mh = NFMessage.readMessageHead(bb)
    new NFDestroyDatapipeGroup(mh.from, bb.readLong())
  }

  private val charsetEncoding = java.nio.charset.Charset.forName("utf-8")

  NFMessage.Serializer(Message.NFDatapipeGroupSendRequest.id) = (nm, bb) => {
    val m = nm.asInstanceOf[NFDatapipeGroupSendRequest]
    NFMessage.writeMessageHead(bb, m)
    if (m.factoryName == null)
      bb.writeByte(0)
    else {
      bb.writeByte(1)
      // The length is the UTF-8 byte count, not the char count: one 'é' counts 2, which matches
      // what readCharSequence consumes.
      bb.writeInt(m.factoryName.getBytes(charsetEncoding).length)
      bb.writeCharSequence(m.factoryName, charsetEncoding)
    }
    writeResourceId(m.rsId, bb)
    bb.writeLong(m.datapipeGroupId)
    bb.writeInt(m.readerId)
    // length placeholder, patched once the payload has been written
    val start = bb.writerIndex()
    bb.writeInt(-1)
    if (m.req == null)
      bb.writeByte(0)
    else {
      bb.writeByte(1)
      m.req.writeToBytebuf(bb)
    }
    // The patched value counts everything after the placeholder, flag byte included: a req writing
    // 10 bytes gives 11, and a null req gives 1.
    bb.setInt(start, bb.writerIndex() - start - 4)
    m.metric.markTime(TimingModel.REQUEST_BEFORE_NETTY_SENT)
    m.metric.writeToBuf(bb)
  }
  NFMessage.DeSerializer(Message.NFDatapipeGroupSendRequest.id) = bb => {
    // The time is taken before parsing, so REQUEST_GOT marks arrival.
    val tt = System.currentTimeMillis()
    val mh = NFMessage.readMessageHead(bb)
    val factoryName = if (bb.readByte() == 1) {
      val len = bb.readInt()
      bb.readCharSequence(len, charsetEncoding).toString
    } else
      null
    val rsid = readResourceId(bb)
    val dgid = bb.readLong()
    val readerId = bb.readInt()
    val length = bb.readInt()
    val b = new Array[Byte](length)
    bb.readBytes(b)
    val r = new NFDatapipeGroupSendRequest(mh.from, factoryName, rsid, dgid, readerId, null)
    r.reqBinary = b
    r.metric.readFromBuf(bb)
    r.metric.markTime(TimingModel.REQUEST_GOT, tt)
    r
  }

  NFMessage.Serializer(Message.NFDatapipeGroupSendResponse.id) = (nm, bb) => {
    val m = nm.asInstanceOf[NFDatapipeGroupSendResponse]
    NFMessage.writeMessageHead(bb, m)
    bb.writeLong(m.datapipeGroupId)
    bb.writeInt(m.readerId)
    bb.writeBoolean(m.hasFinish)
    if (m.t == null)
      bb.writeByte(0)
    else {
      bb.writeByte(1)
      NFMessage.writeObject(bb, m.t)
    }
    // With a negative factor the payload is written inline behind a patched length, and a null
    // resp leaves the -1 marker.
    if (datapipeCompresssionFactor < 0) {
      val start = bb.writerIndex()
      bb.writeInt(-1)
      if (m.resp != null) {
        m.resp.writeToBytebuf(bb)
        bb.setInt(start, bb.writerIndex() - start - 4);
      }
    } else {
      if (m.resp == null)
        bb.writeInt(-1)
      else {
        // The bytes prepared by serByteBuf already begin with the uncompressed length, so they are
        // copied as is. The pooled buffer is then cleared and freed.
        val db = m.respBuf
        bb.writeBytes(db._2, db._3, db._4)
        db._1.clear();
        NFMessage.compressCodecLocalCache.get().freeDataBuf(db._1)
      }
    }
    m.getTimingMetric().markTime(TimingModel.RESPONSE_BYTE_SENT_TO_NETTY)
    m.getTimingMetric().writeToBuf(bb)
  }
  /**
   * Being lazy, it calls NightFury.getInstance() only when a response is first encoded or decoded,
   * not during object initialization.
   */
  lazy private val datapipeCompresssionFactor = NightFury.getInstance().datapipeCompressionFactor()
  NFMessage.DeSerializer(Message.NFDatapipeGroupSendResponse.id) = bb => {
    val tt = System.currentTimeMillis()
    val mh = NFMessage.readMessageHead(bb)
    val dgid = bb.readLong()
    val readerId = bb.readInt()
    val isFinished = bb.readBoolean()
    val throwable = if (bb.readByte() == 0)
      null
    else
      NFMessage.readObject(bb).asInstanceOf[Throwable]
    val r = new NFDatapipeGroupSendResponse(mh.from, dgid, readerId, isFinished, throwable, null)
    // Mirrors both encodings, with -1 meaning no payload. For example, with factor 1024 a 512-byte
    // payload is read as plain bytes, while a 65536-byte one is followed by its compressed length
    // and copied into a pooled buffer for Response to decode.
    val dataActualLength = bb.readInt()
    if (dataActualLength != -1) {
      if (datapipeCompresssionFactor < 0 || dataActualLength <= datapipeCompresssionFactor) {
        val b = new Array[Byte](dataActualLength);
        bb.readBytes(b)
        r.respBinary = b
      } else {
        val cbbLen = bb.readInt()
        r.addRespBufForDeser(bb, cbbLen, dataActualLength)
        // Needed because addRespBufForDeser left the reader index where it was, and the timing
        // metric follows these bytes.
        bb.skipBytes(cbbLen)
      }
    }
    r.getTimingMetric().readFromBuf(bb)
    r.getTimingMetric().markTime(TimingModel.RESPONSE_GOT, tt)
    r
  }

  /**
   * The body is empty; calling it forces the object initializer, which registers every encoder and
   * decoder above.
   */
  def init(): Unit = {}

  /**
   * Round-trips a 64 KiB response through serByteBuf, the encoder, the decoder and Response
   * decoding.
   */
  def main(args: Array[String]) {
    NightFury.newClient()
    val testMesgBuf = PooledByteBufAllocator.DEFAULT.heapBuffer(1024 * 1024)
    val bytes = new Array[Byte](65536)
    for (i <- 0 to (bytes.size - 1)) {
      bytes(i) = (i % 255).toByte
    }
    val msg = new NFDatapipeGroupSendResponse(new NetworkHostPort("0.0.0.0", 0, NetworkHostPort.UNKNOWN_UUID), 0, 0, true, null, new DatapipeSerde[Array[Byte]] {
      override def writeToBytebuf(bb: ByteBuf): Unit = {
        bb.writeBytes(bytes, 0, bytes.size)
      }

      override def readFromByteArray(bb: Array[Byte]): Array[Byte] = bb
    })
    msg.serByteBuf()
    NFMessage.Serializer(Message.NFDatapipeGroupSendResponse.id)(msg, testMesgBuf)
    // Skips one int so the decoder starts at the position it reads from.
    testMesgBuf.readInt()
    val rmsg = NFMessage.DeSerializer(Message.NFDatapipeGroupSendResponse.id)(testMesgBuf).asInstanceOf[NFDatapipeGroupSendResponse]
    val response = rmsg.genResponse()
    response.deSerByteBuf()
    println(response.response.length)
    // For the first 16 bytes, i % 255 gives 0 to 15, so a faithful round trip prints 65536
    // followed by 0 through 15.
    for (i <- 0 to 15)
      print(response.response(i) + ",")
  }
}
