/*
 * Encodes and decodes network messages as length-prefixed Netty frames laid out as [int frame
 * length][int message ordinal][sender host/port][long session id][body]. serializeMsg reserves the
 * length slot, calls the Serializer function registered for the message's ordinal, and patches the
 * length afterwards. deserializeMsg checks that the whole frame has arrived, reads the ordinal and
 * calls the matching DeSerializer. Both tables are filled while this object initializes, one pair
 * per message kind, using shared helpers for strings, host/ports, byte arrays, optional per-thread
 * compression, and Java-serialized objects limited to a fixed set of classes. Each writer and its
 * reader must agree field for field and in the same order.
 */
package io.zennenex.nightfury.service

import java.io.{InvalidClassException, ObjectInputStream, ObjectOutputStream, ObjectStreamClass}
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong
import java.util.{BitSet, UUID}

import io.netty.buffer.{ByteBuf, ByteBufInputStream => NettyByteBufInputStream, ByteBufOutputStream => NettyByteBufOutputStream}
import io.zennenex.nightfury.bytebuffer.BeeByteBuffer
import io.zennenex.nightfury.datapipe.DatapipeMessage
import io.zennenex.nightfury.file.NFByteBuffer
import io.zennenex.nightfury.io.{CompressCodec, ByteBufInputStream, ByteBufOutputStream}
import io.zennenex.nightfury.log.Logging
import io.zennenex.nightfury.{DimensionFileInfo, NightFury}
import io.zennenex.nightfury.metrics.NFMetrics

import scala.collection.mutable.ArrayBuffer

/**
 * Base of every message. The id of msg selects the wire format. from and sessionId are vars
 * because several deserializers below set them after building the instance.
 */
abstract class NFMessage(var from: NetworkHostPort,
                         val msg: Message.Value,
                         var sessionId: Long) {

  /**
   * Indexes the Serializer and DeSerializer tables and is written as the second int of every
   * frame, so it must equal the id the matching pair is registered under.
   */
  def ordinal: Int = msg.id

  override def toString(): String = {
    s"Message-${getClass.getSimpleName}, session ${sessionId}, from ${from}"
  }
}

object NFMessage extends Logging {

  /**
   * Created on first use; serializeMsg and deserializeMsg report each frame's length to it.
   */
  lazy val nfMetrics = NFMetrics.getInstance()

  val SessionId = new AtomicLong(0)

  /**
   * A serializer appends one message's head and body. The frame length prefix belongs to
   * serializeMsg, not to the serializer.
   */
  type MessageSerializer = (NFMessage, ByteBuf) => Unit

  /**
   * A deserializer starts with the reader index just past the ordinal, so it reads the head from
   * the sender host/port onward and must consume exactly the bytes its serializer wrote.
   */
  type MessageDeserializer = (ByteBuf) => NFMessage

  /**
   * Indexed by Message id and sized to the number of Message values. An entry stays null until it
   * is registered below, and deserializeMsg treats a null entry as an unknown ordinal.
   */
  val DeSerializer: Array[MessageDeserializer] = new Array[MessageDeserializer](Message.values.size)

  /**
   * Same indexing as DeSerializer. serializeMsg looks up msg.ordinal here, so a message kind with
   * no entry fails with a NullPointerException when the entry is called.
   */
  val Serializer: Array[MessageSerializer] = new Array[MessageSerializer](Message.values.size)

  val UdmDeserilizer: ArrayBuffer[MessageDeserializer] = new ArrayBuffer[MessageDeserializer]()

  val UdmSerializer: ArrayBuffer[MessageSerializer] = new ArrayBuffer[MessageSerializer]()

  /**
   * writeString, readString and the host/port helpers use UTF-8. The dimension file messages use
   * String.getBytes and new String instead, which follow the platform default charset.
   */
  val CharsetEncoding = StandardCharsets.UTF_8

  /**
   * Reserves a four-byte length slot at the current writer position and returns that position,
   * which must later be passed to writeEndTag.
   */
  def writeStartTag(byteBuf: ByteBuf): Int = {
    val idx = byteBuf.writerIndex()
    byteBuf.writeInt(0)
    idx
  }

  /**
   * Stores the byte count from idx to the writer index, so the length includes the four-byte slot
   * itself. For example, a slot at 100 with the writer at 140 stores 40, and deserializeMsg
   * compares that 40 with its readable bytes.
   */
  def writeEndTag(bytebuf: ByteBuf, idx: Int): Int= {
    val len = bytebuf.writerIndex() - idx
    bytebuf.setInt(idx, len)
    len
  }

  /**
   * Returns the number of body bytes Netty reports as written, without the four-byte prefix. A
   * null string throws. For example, "é" is sent as the int 2 followed by two bytes.
   */
  def writeString(s: String, bb: ByteBuf): Int = {
    // the length prefix counts encoded bytes, as readString expects
    bb.writeInt(s.getBytes(CharsetEncoding).length)
    bb.writeCharSequence(s, CharsetEncoding)
  }

  /**
   * Reads the byte count, then decodes that many bytes as UTF-8, leaving the reader past both.
   */
  def readString(bb: ByteBuf): String = {
    val len = bb.readInt()
    bb.readCharSequence(len, CharsetEncoding).toString
  }

  /**
   * Layout: int host byte length, UTF-8 host, int port, then a flag byte. The flag is 0 when the
   * uuid equals NetworkHostPort.UNKNOWN_UUID; otherwise it is 1, followed by the least and then
   * the most significant 64 bits.
   */
  def writeHostPort(byteBuf: ByteBuf, hostPort: NetworkHostPort) {
    byteBuf.writeInt(hostPort.host.getBytes(CharsetEncoding).length)
    byteBuf.writeCharSequence(hostPort.host, CharsetEncoding)
    byteBuf.writeInt(hostPort.port)
    if (hostPort.uuid == NetworkHostPort.UNKNOWN_UUID) {
      byteBuf.writeByte(0)
    } else {
      byteBuf.writeByte(1)
      byteBuf.writeLong(hostPort.uuid.getLeastSignificantBits)
      byteBuf.writeLong(hostPort.uuid.getMostSignificantBits)
    }
  }

  /**
   * Mirrors writeHostPort. A flag of 0 builds the NetworkHostPort with a null uuid. Any other flag
   * reads the two longs in least-then-most order and passes them to UUID's (most, least)
   * constructor.
   */
  def readHostPort(byteBuf: ByteBuf): NetworkHostPort = {
    val len = byteBuf.readInt()
    val host = byteBuf.readCharSequence(len, CharsetEncoding).toString
    val port = byteBuf.readInt()
    val isValid = byteBuf.readByte()
    val uuid: UUID = if (isValid == 0) {
      null
    } else {
      val least = byteBuf.readLong()
      val most = byteBuf.readLong()
      new UUID(most, least)
    }
    new NetworkHostPort(host, port, uuid)
  }

  /**
   * An iterator id goes on the wire as a host/port followed by the long id, and readIteratorId
   * reads them back in that order.
   */
  def writeIteratorId(byteBuf: ByteBuf, iterId: ByteBufferBlockIteratorId): Unit = {
    writeHostPort(byteBuf, iterId.hostPort)
    byteBuf.writeLong(iterId.id)
  }

  def readIteratorId(byteBuf: ByteBuf): ByteBufferBlockIteratorId = {
    val hostPort = readHostPort(byteBuf)
    val id = byteBuf.readLong()
    ByteBufferBlockIteratorId(hostPort, id)
  }

  /**
   * Writes an int length and then the bytes, using -1 as the length for null so readByteArray can
   * tell null from empty. A 3-byte array takes 7 bytes and null takes 4. Returns the buffer.
   */
  def writeByteArray(bb: ByteBuf, data: Array[Byte]): ByteBuf = {
    if (data != null) {
      bb.writeInt(data.length)
    } else {
      bb.writeInt(-1)
    }
    if (data != null) bb.writeBytes(data) else bb
  }

  /**
   * Any negative length reads back as null; a length of zero gives an empty array.
   */
  def readByteArray(bb: ByteBuf): Array[Byte] = {
    val length = bb.readInt()
    if (length >= 0) {
      val ret = new Array[Byte](length)
      bb.readBytes(ret)
      ret
    } else {
      null
    }
  }

  /**
   * Layout: mapId, mapBlockPartId and blockEnd, then the payload length (or -1 when there is no
   * buffer) followed by the payload written unit by unit. Last comes a boolean that is true when
   * there is no throwable; when it is false, the Java-serialized throwable follows.
   */
  def writeNFByteBuffer(byteBuf: ByteBuf, nfbb: NFByteBuffer): Unit = {
    byteBuf.writeInt(nfbb.mapId)
    byteBuf.writeInt(nfbb.mapBlockPartId)
    byteBuf.writeBoolean(nfbb.blockEnd)
    if (nfbb.buffer == null) {
      byteBuf.writeInt(-1)
    } else {
      nfbb.buffer.rewind()
      byteBuf.writeInt(nfbb.buffer.limit)
      nfbb.buffer.operateEachUnit {
        b =>
          byteBuf.writeBytes(b)
      }
    }
    if (nfbb.throwable == null) {
      byteBuf.writeBoolean(true)
    } else {
      byteBuf.writeBoolean(false)
      writeObject(byteBuf, nfbb.throwable)
    }
  }

  /**
   * Reads in writeNFByteBuffer's order. A non-negative length builds a BeeByteBuffer that pulls
   * exactly len bytes from byteBuf through the read callback. A length of -1 leaves the buffer
   * null.
   */
  def readNFByteBuffer(byteBuf: ByteBuf): NFByteBuffer = {
    val mapId = byteBuf.readInt()
    val mapBlockPartId = byteBuf.readInt()
    val blockEnd = byteBuf.readBoolean()

    val len = byteBuf.readInt()
    val bb = if (len >= 0) {
      BeeByteBuffer.buildBeeBuffer(len,
        (b, offset, length) => byteBuf.readBytes(b, offset, length))
    } else {
      null
    }
    // True here means no throwable was sent, matching the writer's inverted flag.
    val isThrowableNull = byteBuf.readBoolean()
    val t = if (isThrowableNull) {
      null
    } else {
      readObject[Throwable](byteBuf)
    }
    // The throwable is assigned after construction, because the constructor takes only the ids,
    // the end flag and the buffer.
    val nfbb =new NFByteBuffer(mapId, mapBlockPartId, blockEnd, bb)
    nfbb.throwable = t
    nfbb
  }

  /**
   * Per-thread set of compression streams. The inner Netty-backed streams start with no buffer and
   * are pointed at the target ByteBuf through resetByteBuf before each use, so the codec streams
   * are reused across messages instead of being rebuilt.
   */
  class CompressCodecLocalCache {
    /**
     * Returns a buffer to the shared DataTransferByteBufPool.
     */
    def freeDataBuf(b: ByteBuf) = DataTransferByteBufPool.getInstance().free(b)

    val nFByteBufOutputStream = new ByteBufOutputStream(null)
    val nfByteBufInputStream = new ByteBufInputStream(null)
    val compressOutputStream = CompressCodec.getCodec().compressedOutputStream(nFByteBufOutputStream)
    val compressInputStream = CompressCodec.getCodec().compressedInputStream(nfByteBufInputStream)
  }

  /**
   * Compresses only when the factor is non-negative and the data is longer than it; otherwise it
   * copies the raw bytes. With a factor of 1024, 4096 bytes are compressed and 512 are copied. The
   * caller must write dataActualLength first, because decompressByteBuf needs it to take the same
   * branch.
   */
  def compressBytebufIfNeed(src: Array[Byte], dataBufStartPos: Int, dataActualLength: Int, dst: ByteBuf): Unit = {
    if (datapipeCompresssionFactor >= 0 && dataActualLength > datapipeCompresssionFactor) {
      val start = dst.writerIndex()

      // The -1 is a placeholder, patched below once the compressed size is known.
      dst.writeInt(-1) // cbb length

      val nFByteBufOutputStream = compressCodecLocalCache.get().nFByteBufOutputStream
      nFByteBufOutputStream.resetByteBuf(dst)
      val compressOutputStream = compressCodecLocalCache.get().compressOutputStream
      // The thread's codec stream writes into dst through the rebound output stream. flush pushes
      // pending compressed bytes out, so the writer index includes them.
      compressOutputStream.write(src, dataBufStartPos, dataActualLength)
      compressOutputStream.flush()
      // Bytes written since start, minus the four-byte placeholder. For example, start 200 and
      // writer 1204 give 1000.
      val compressedLength = dst.writerIndex() - start - 4

      dst.setInt(start, compressedLength) // change the compressed length
    } else {
      dst.writeBytes(src, dataBufStartPos, dataActualLength)
    }
  }

  /**
   * Returns exactly dataActualLength bytes and uses the same factor test as compressBytebufIfNeed,
   * so sender and receiver need equal factors. In the compressed case it reads the compressed
   * length, decompresses from a slice, and leaves src's reader just past the compressed block.
   * Otherwise it copies the raw bytes.
   */
  def decompressByteBuf(src: ByteBuf, dataActualLength: Int): Array[Byte] = {
    val b = new Array[Byte](dataActualLength)
    if (datapipeCompresssionFactor >= 0 && dataActualLength > datapipeCompresssionFactor) {
      val cbbLen = src.readInt()
      val cbb = src.slice(src.readerIndex(), cbbLen) // slice does not move the reader index of src
      // Moves src itself past the compressed block, so later fields are read from the right place
      // whatever the codec stream consumes from the slice.
      src.skipBytes(cbbLen)

      val nfbis = compressCodecLocalCache.get().nfByteBufInputStream
      // Points this thread's input stream at the slice, so the codec input stream built on it
      // reads this block.
      nfbis.resetByteBuf(cbb)

      val cii = compressCodecLocalCache.get().compressInputStream

      var lastReadLen = cii.read(b, 0, dataActualLength)
      var acLen = lastReadLen

      // One read may return fewer bytes than asked for, so reads repeat until the array is full or
      // the stream returns no data. Bytes never filled stay zero.
      while (acLen < dataActualLength && lastReadLen > 0) {
        // fill all the data in.
        lastReadLen = cii.read(b, acLen, dataActualLength - acLen)
        if (lastReadLen > 0) acLen += lastReadLen
      }
    } else {
      src.readBytes(b)
    }
    b
  }

  /**
   * Each thread gets its own CompressCodecLocalCache on its first get(), so concurrent threads
   * never share the stateful codec streams.
   */
  val compressCodecLocalCache = new ThreadLocal[CompressCodecLocalCache]() {
    override def initialValue(): CompressCodecLocalCache = {
      new CompressCodecLocalCache
    }
  }

  /**
   * Read once from the NightFury instance on first use. A negative value turns compression off for
   * every message.
   */
  lazy private val datapipeCompresssionFactor = NightFury.getInstance().datapipeCompressionFactor()

  /**
   * Java-serializes o through a fresh ObjectOutputStream, so each call writes its own stream
   * header and readObject must be called once per writeObject, in the same order. A null o is
   * written as a null reference.
   */
  def writeObject[T](byteBuf: ByteBuf, o: T): Unit = {
    val bbos = new ObjectOutputStream(new NettyByteBufOutputStream(byteBuf))
    bbos.writeObject(o)
    bbos.flush()
  }

  // the classes a message's object may hold: errors, bar arguments, UDF messages and plain values
  private val SerialClasses: Seq[Class[_]] = Seq(classOf[Throwable], classOf[StackTraceElement],
    classOf[ArgodbBarMessageArguments], classOf[NFUDFNonHPMessage], classOf[NetworkHostPort], classOf[UUID],
    classOf[String], classOf[Number], classOf[java.lang.Boolean], classOf[java.lang.Character],
    classOf[java.lang.Enum[_]], classOf[java.util.ArrayList[_]], java.util.Collections.emptyList().getClass)

  /**
   * Accepts primitives, arrays whose component type passes the same test recursively, and any
   * class assignable to a listed one. For example, String[] and Integer pass, while HashMap fails.
   */
  private def isSerialClass(c: Class[_]): Boolean =
    c.isPrimitive || (if (c.isArray) isSerialClass(c.getComponentType) else SerialClasses.exists(_.isAssignableFrom(c)))

  /**
   * Java-deserializes one object. Every class resolved while reading, including the classes of
   * nested fields, is checked with isSerialClass, and any other class aborts with
   * InvalidClassException. The cast to T is unchecked, so a type mismatch shows up only where the
   * value is used.
   */
  def readObject[T](byteBuf: ByteBuf): T = {
    val bbis = new ObjectInputStream(new NettyByteBufInputStream(byteBuf)) {
      override protected def resolveClass(desc: ObjectStreamClass): Class[_] = {
        val c = super.resolveClass(desc)
        if (!isSerialClass(c)) throw new InvalidClassException(desc.getName, "not a class of a message")
        c
      }
    }
    bbis.readObject().asInstanceOf[T]
  }

  /**
   * Writes the ordinal, then the sender host/port and the session id. readMessageHead skips the
   * ordinal because deserializeMsg has already consumed it to choose the deserializer.
   */
  def writeMessageHead(byteBuf: ByteBuf, m: NFMessage): Unit = {
    byteBuf.writeInt(m.msg.id)
    writeHostPort(byteBuf, m.from)
    byteBuf.writeLong(m.sessionId)
  }
  /**
   * Sender and session id of a frame, as read by readMessageHead.
   */
  case class MessageHead(from: NetworkHostPort, sessionId: Long)

  def readMessageHead(byteBuf: ByteBuf): MessageHead = {
    val hostPort = readHostPort(byteBuf)
    val sessionId = byteBuf.readLong()
    MessageHead(hostPort, sessionId)
  }

  // server heartbeat
  Serializer(Message.NFServerHeartbeat.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // The heartbeat body is one int, the port. The reader rebuilds the message from the head's
      // host/port and that port.
      val m = nm.asInstanceOf[NFServerHeartbeat]
      writeMessageHead(bb, m)
      bb.writeInt(m.linacPort)
  }

  DeSerializer(Message.NFServerHeartbeat.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val port = bb.readInt()
      new NFServerHeartbeat(mh.from, port)
  }

  // mark shuffle resource timeout
  Serializer(Message.NFMarkShuffleResourceTimeout.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFMarkShuffleResourceTimeout]
      writeMessageHead(bb, m)
      bb.writeInt(m.shuffleId)
  }

  DeSerializer(Message.NFMarkShuffleResourceTimeout.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val shuffleId = bb.readInt()
      new NFMarkShuffleResourceTimeout(mh.from, shuffleId)
  }

  // get dimension file info
  Serializer(Message.NFGetDimensionLocalFileInfo.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetDimensionLocalFileInfo]
      writeMessageHead(bb, m)
      bb.writeInt(m.distributeTableId)
  }

  DeSerializer(Message.NFGetDimensionLocalFileInfo.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val distributeId = bb.readInt()
      new NFGetDimensionLocalFileInfo(mh.from, mh.sessionId, distributeId)
  }

  // get dimension file data
  Serializer(Message.NFGetDimensionLocalFileData.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetDimensionLocalFileData]
      writeMessageHead(bb, m)
      // Written with String.getBytes and read with new String(bytes), both in the platform default
      // charset, so both ends must share that charset.
      val bytes = m.filePath.getBytes
      bb.writeInt(bytes.length)
      bb.writeBytes(bytes)
  }

  DeSerializer(Message.NFGetDimensionLocalFileData.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val bLength = bb.readInt()
      val bytes = new Array[Byte](bLength)
      bb.readBytes(bytes)
      val filePath = new String(bytes)
      new NFGetDimensionLocalFileData(mh.from, mh.sessionId, filePath)
  }

  // get dimension file data ack
  Serializer(Message.NFGetDimensionLocalFileDataAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetDimensionLocalFileDataAck]
      writeMessageHead(bb, m)
      // Raw int-length-prefixed bytes. data must not be null here, unlike with writeByteArray,
      // which encodes null as -1.
      bb.writeInt(m.data.length)
      bb.writeBytes(m.data)
  }

  DeSerializer(Message.NFGetDimensionLocalFileDataAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val bLength = bb.readInt()
      val bytes = new Array[Byte](bLength)
      bb.readBytes(bytes)

      new NFGetDimensionLocalFileDataAck(mh.from, mh.sessionId, bytes)
  }

  // get dimension file info ack
  Serializer(Message.NFGetDimensionLocalFileInfoAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetDimensionLocalFileInfoAck]
      writeMessageHead(bb, m)
      // Each entry holds the path length and bytes, distributeTableId, the source length and
      // bytes, and then the file length. The reader below must follow this exact order.
      val size = m.fileInfo.length
      bb.writeInt(size)

      for (i <- 0 until size) {
        val info = m.fileInfo.apply(i)
        val bytes = info.filePath.getBytes
        bb.writeInt(bytes.length)
        bb.writeBytes(bytes)
        bb.writeInt(info.distributeTableId)
        val bytes2 = info.from.getBytes
        bb.writeInt(bytes2.length)
        bb.writeBytes(bytes2)
        bb.writeInt(info.length)
      }
  }

  DeSerializer(Message.NFGetDimensionLocalFileInfoAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val size = bb.readInt()
      // Allocates exactly size entries and fills them in the writer's order; the strings are
      // decoded in the platform default charset.
      val infos: Array[DimensionFileInfo] = new Array[DimensionFileInfo](size)
      for (i <- 0 until size) {
        val bLength = bb.readInt()
        val bytes = new Array[Byte](bLength)
        bb.readBytes(bytes)
        val filePath = new String(bytes)

        val distributeId = bb.readInt()

        val bLength2 = bb.readInt()
        val bytes2 = new Array[Byte](bLength2)
        bb.readBytes(bytes2)
        val from = new String(bytes2)

        val fileLength = bb.readInt()

        infos(i) = DimensionFileInfo(filePath, distributeId, from, fileLength)
      }

      new NFGetDimensionLocalFileInfoAck(mh.from, mh.sessionId, infos)
  }

  // register dimension local
  Serializer(Message.NFRegisterDimensionLocal.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // Body order: table id, path length and bytes in the default charset, file length, partition
      // id.
      val m = nm.asInstanceOf[NFRegisterDimensionLocalFileInfo]
      writeMessageHead(bb, m)
      bb.writeInt(m.distributeTableId)
      val bytes = m.filePath.getBytes
      bb.writeInt(bytes.length)
      bb.writeBytes(bytes)
      bb.writeInt(m.length)
      bb.writeInt(m.partitionId)
  }
  DeSerializer(Message.NFRegisterDimensionLocal.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val distributeId = bb.readInt()
      val bLength = bb.readInt()
      val bytes = new Array[Byte](bLength)
      bb.readBytes(bytes)
      val filePath = new String(bytes)
      val length = bb.readInt()
      val partitionId = bb.readInt()
      new NFRegisterDimensionLocalFileInfo(mh.from, mh.sessionId, distributeId, filePath, length, partitionId)
  }

  // register result sink
  Serializer(Message.NFRegisterResultSink.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // Body: query id, then partition id.
      val m = nm.asInstanceOf[NFRegisterResultSinkInfo]
      writeMessageHead(bb, m)
      bb.writeInt(m.queryId)
      bb.writeInt(m.partitionId)
  }
  DeSerializer(Message.NFRegisterResultSink.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val queryId = bb.readInt()
      val partitionId = bb.readInt()
      new NFRegisterResultSinkInfo(mh.from, mh.sessionId, queryId, partitionId)
  }

  //register result sink ack
  Serializer(Message.NFRegisterResultAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // Ack messages of this kind carry only the head.
      val m = nm.asInstanceOf[NFRegisterResultSinkInfoAck]
      writeMessageHead(bb, m)
  }
  DeSerializer(Message.NFRegisterResultAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      new NFRegisterResultSinkInfoAck(mh.from, mh.sessionId)
  }

  //register dimension local ack
  Serializer(Message.NFRegisterDimensionLocalAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFRegisterDimensionLocalFileInfoAck]
      writeMessageHead(bb, m)
  }
  DeSerializer(Message.NFRegisterDimensionLocalAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      new NFRegisterDimensionLocalFileInfoAck(mh.from, mh.sessionId)
  }

  // register shuffle
  Serializer(Message.NFRegisterShuffle.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFRegisterShuffleInfo]
      writeMessageHead(bb, m)
      bb.writeInt(m.shuffleId)
      bb.writeInt(m.mapId)
      bb.writeBoolean(m.isLinacNativeShuffle)
      bb.writeBoolean(m.hasShuffleData)
      bb.writeInt(m.attempId)
  }

  DeSerializer(Message.NFRegisterShuffle.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      // Scala evaluates constructor arguments left to right, so these reads follow the writer's
      // order: shuffleId, mapId, isLinacNativeShuffle, hasShuffleData, attempId. Reordering the
      // parameters would misread the body.
      new NFRegisterShuffleInfo(mh.from, mh.sessionId, bb.readInt(), bb.readInt(), bb.readBoolean(), bb.readBoolean(), bb.readInt())
  }

  // register shuffle ack
  Serializer(Message.NFRegisterShuffleAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFRegisterShuffleInfoAck]
      writeMessageHead(bb, m)
  }

  DeSerializer(Message.NFRegisterShuffleAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      new NFRegisterShuffleInfoAck(mh.from, mh.sessionId)
  }

  // get shuffle info
  Serializer(Message.NFGetShuffleInfo.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetShuffleInfo]
      writeMessageHead(bb, m)
      bb.writeInt(m.shuffleId)
  }

  DeSerializer(Message.NFGetShuffleInfo.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      new NFGetShuffleInfo(mh.from, mh.sessionId, bb.readInt())
  }

  // get shuffle info ack
  Serializer(Message.NFGetShuffleInfoAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetShuffleInfoAck]
      writeMessageHead(bb, m)
      bb.writeInt(m.shuffleId)
      bb.writeInt(m.mapNums)
      bb.writeBoolean(m.isLinacNativeShuffle)
      // A null serverInfo is written as a count of 0, so the reader builds an empty array for it.
      if (m.serverInfo != null) {
        bb.writeInt(m.serverInfo.length)
        m.serverInfo.foreach(si => writeHostPort(bb, si))
      } else {
        bb.writeInt(0)
      }

      // Flag byte 0 means no BitSet. Otherwise the BitSet is sent as its toByteArray bytes, which
      // BitSet.valueOf turns back into the same bits.
      if (m.shuffleDataSet == null) {
        bb.writeByte(0)
      } else {
        bb.writeByte(1)
        val bytes = m.shuffleDataSet.toByteArray
        bb.writeInt(bytes.length)
        bb.writeBytes(bytes)
      }
  }

  DeSerializer(Message.NFGetShuffleInfoAck.id) = {
    (bb: ByteBuf) => {
      val mh = readMessageHead(bb)
      val shuffleId = bb.readInt()
      val mapNums = bb.readInt()
      val isLinacNativeShuffle = bb.readBoolean()
      val length = bb.readInt()

      // Only a negative count gives null here. The writer sends either the array length or 0, so a
      // null serverInfo arrives as an empty array.
      val shuffleInfos = if (length >= 0) {
        val infos = new Array[NetworkHostPort](length)
        for (i <- 0 until length) {
          infos(i) = readHostPort(bb)
        }
        infos
      } else {
        null
      }

      // Any flag byte other than 1 reads as no BitSet.
      val shuffleDataSet = if (bb.readByte() == 1) {
        val bitLength = bb.readInt()
        val bitBytes = new Array[Byte](bitLength)
        bb.readBytes(bitBytes)
        BitSet.valueOf(bitBytes)
      } else {
        null
      }

      new NFGetShuffleInfoAck(mh.from, mh.sessionId, shuffleId, mapNums, isLinacNativeShuffle, shuffleInfos, shuffleDataSet)
    }
  }

  // get reduce block data
  Serializer(Message.NFGetReduceBlockData.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFGetReduceBlockData]
      writeMessageHead(bb, m)
      writeIteratorId(bb, m.iterId)
      bb.writeInt(m.shuffleId)
      bb.writeInt(m.reduceId)
  }

  DeSerializer(Message.NFGetReduceBlockData.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      // Arguments are evaluated left to right, matching the written order of iterator id, shuffle
      // id and reduce id. The head's session id is not passed on.
      new NFGetReduceBlockData(mh.from, readIteratorId(bb), bb.readInt(), bb.readInt())
  }

  Serializer(Message.NFGetReduceBlockDataAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // Body: iterator id, shuffle id, reduce id, fetch size, the result count with each
      // NFByteBuffer, then the empty map id count and the ids.
      val m = nm.asInstanceOf[NFGetReduceBlockDataAck]
      writeMessageHead(bb, m)
      writeIteratorId(bb, m.iterId)
      bb.writeInt(m.shuffleId)
      bb.writeInt(m.reduceId)
      bb.writeInt(m.fetchSize)
      bb.writeInt(m.fetchResults.length)
      for (i <- m.fetchResults.indices) {
        writeNFByteBuffer(bb, m.fetchResults(i))
        // Each result goes to freeMemoryByCallee right after its bytes are copied into the frame.
        m.fetchResults(i).freeMemoryByCallee()
      }

      // write fetchEmptyMapId
      if (m.emptyMapId == null) {
        // A null emptyMapId and an empty one are both sent as count 0, and the reader turns 0 back
        // into null.
        bb.writeInt(0)
      } else {
        bb.writeInt(m.emptyMapId.length)
        for (i <- m.emptyMapId.indices) {
          bb.writeInt(m.emptyMapId(i))
        }
      }
  }

  DeSerializer(Message.NFGetReduceBlockDataAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val iterId = readIteratorId(bb)
      val shuffleId = bb.readInt()
      val reduceId = bb.readInt()
      val fetchSize = bb.readInt()

      val resultLength = bb.readInt()
      val results = new Array[NFByteBuffer](resultLength)
      for (i <- 0 until resultLength) {
        results(i) = readNFByteBuffer(bb)
      }

      val emptyIdLength = bb.readInt()
      val emptyIdArray = if (emptyIdLength == 0) {
        null
      } else {
        val a = new Array[Int](emptyIdLength)
        for (i <- 0 until emptyIdLength) {
          a(i) = bb.readInt()
        }
        a
      }

      new NFGetReduceBlockDataAck(mh.from, iterId, shuffleId, reduceId, fetchSize, results, emptyIdArray)
  }

  // free shuffle reader by iterator id
  Serializer(Message.NFFreeShuffleReaderByIteratorId.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFFreeShuffleReaderByIteratorId]
      writeMessageHead(bb, m)
      writeIteratorId(bb, m.iterId)
  }
  DeSerializer(Message.NFFreeShuffleReaderByIteratorId.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val iterId = readIteratorId(bb)
      new NFFreeShuffleReaderByIteratorId(mh.from, iterId)
  }

  // UDFMessageWithAck
  Serializer(Message.NFUDFMessageWithAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      // Body: the ack flag, then a throwable flag byte with the Java-serialized throwable, then
      // the concrete class name. The subclass's own fields from writeToBuf follow only when there
      // is no throwable.
      val m = nm.asInstanceOf[NFUDFMessageWithAck]
      writeMessageHead(bb, m)
      bb.writeBoolean(m.isAck)
      if (m.t == null) {
        bb.writeByte(0)
      } else {
        bb.writeByte(1)
        writeObject(bb, m.t)
      }
      // The concrete class name lets the reader build the right subclass by reflection.
      writeString(m.getClass.getName, bb)
      if (m.t == null) {
        m.writeToBuf(bb)
      }
  }
  DeSerializer(Message.NFUDFMessageWithAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val isAck = bb.readBoolean()
      val t = if (bb.readByte() == 0) {
        null
      } else {
        readObject[Throwable](bb)
      }
      val clazzName = readString(bb)

      // Loads the named class with this object's class loader without initializing it, requires it
      // to extend NFUDFMessageWithAck, and builds it through its no-argument constructor. A class
      // outside that hierarchy throws ClassCastException.
      val msg = Class.forName(clazzName, false, getClass.getClassLoader).asSubclass(classOf[NFUDFMessageWithAck]).newInstance()
      // The head fields are set before readFromBuf runs, so the subclass can use them while
      // reading its body.
      msg.sessionId = mh.sessionId
      msg.from = mh.from
      msg.isAck = isAck
      msg.t = t

      // The body is read only when no throwable was sent, matching the writer.
      if (t == null) {
        msg.readFromBuf(mh.from, bb)
      }
      msg
  }

  Serializer(Message.NFContrastMessage.id) =  {
    (nm: NFMessage, bb: ByteBuf) =>
      // Stamps the serialization time: cser on the client-to-server leg and sser on the way back.
      // The deserializer stamps sdeser or cdeser the same way, so each leg records both ends.
      val m = nm.asInstanceOf[NFContrastMessage]
      if (m.isClientToServer) {
        m.cser = NightFury.currentTimeMillis(true)
      } else {
        m.sser = NightFury.currentTimeMillis(true)
      }
      writeMessageHead(bb, m)
      bb.writeInt(m.id)
      // The uncompressed length goes first, because decompressByteBuf needs it both as the array
      // size and to decide whether compression was used.
      bb.writeInt(m.packageData.length)
      compressBytebufIfNeed(m.packageData, 0, m.packageData.length, bb)
      bb.writeBoolean(m.isClientToServer)
      // Six timestamps in a fixed order: create, cser, sdeser, sreceive, sser, cdeser. The reader
      // assigns them in the same order before stamping its own.
      bb.writeLong(m.create)
      bb.writeLong(m.cser)
      bb.writeLong(m.sdeser)
      bb.writeLong(m.sreceive)
      bb.writeLong(m.sser)
      bb.writeLong(m.cdeser)
  }
  DeSerializer(Message.NFContrastMessage.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val id = bb.readInt()
      val size = bb.readInt()
      val pc = decompressByteBuf(bb, size)
      val isClientToServer = bb.readBoolean()
      val msg =  new NFContrastMessage(mh.from, id, pc, isClientToServer)
      msg.create = bb.readLong()
      msg.cser = bb.readLong()
      msg.sdeser = bb.readLong()
      msg.sreceive = bb.readLong()
      msg.sser = bb.readLong()
      msg.cdeser = bb.readLong()
      // Overwrites the value just read with this side's receive time: sdeser for client-to-server
      // messages, cdeser otherwise.
      if(isClientToServer) msg.sdeser = NightFury.currentTimeMillis(true) else msg.cdeser =NightFury.currentTimeMillis(true)
      msg

  }

  // ArgodbBarMessage
  DeSerializer(Message.ArgodbBarMessage.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      // ArgodbBarMessageArguments is in SerialClasses, so readObject accepts it, but the classes
      // of its fields must pass isSerialClass as well.
      val args = readObject[ArgodbBarMessageArguments](bb)
      new ArgodbBarMessage(mh.from, mh.sessionId, args)
  }
  Serializer(Message.ArgodbBarMessage.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[ArgodbBarMessage]
      writeMessageHead(bb, m)
      writeObject(bb, m.args)
  }

  // verify connection
  DeSerializer(Message.NFVerifyConnection.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val to = readHostPort(bb)
      // The constructor takes no session id, so it is copied from the head afterwards.
      val msg = new NFVerifyConnectionMsg(mh.from, to)
      msg.sessionId = mh.sessionId
      msg
  }
  Serializer(Message.NFVerifyConnection.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFVerifyConnectionMsg]
      writeMessageHead(bb, m)
      writeHostPort(bb, m.to)
  }

  DeSerializer(Message.NFVerifyConnectionAck.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val to = readHostPort(bb)
      // The extra name follows the target host/port as a UTF-8 string.
      val extraName = readString(bb)
      new NFVerifyConnectionMsgAck(mh.from, to, mh.sessionId, extraName)
  }
  Serializer(Message.NFVerifyConnectionAck.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFVerifyConnectionMsgAck]
      writeMessageHead(bb, m)
      writeHostPort(bb, m.to)
      writeString(m.fromExtraName, bb)
  }

  //   nf error message
  DeSerializer(Message.NFErrorMessage.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val errorMsg = readString(bb)
      // The throwable is always written, even when it is null, because Java serialization records
      // a null reference; in that case the reader gets null back.
      val t = readObject[Throwable](bb)

      new NFErrorMessage(mh.from, errorMsg, t, mh.sessionId)
  }
  Serializer(Message.NFErrorMessage.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFErrorMessage]
      writeMessageHead(bb, m)
      writeString(m.errorMsg, bb)
      writeObject(bb, m.t)
  }

  // NFUDFNonHPMessage
  DeSerializer(Message.NFUDFNonHPMessage.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val msg = readObject[NFUDFNonHPMessage](bb)
      // The head repeats fields the serialized object already holds, and the assert checks that
      // both copies agree.
      assert(msg.from == mh.from && msg.sessionId == mh.sessionId)
      msg
  }
  Serializer(Message.NFUDFNonHPMessage.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFUDFNonHPMessage]
      writeMessageHead(bb, m)
      // After the head, the whole message, including from and sessionId, is Java-serialized.
      // NFUDFNonHPMessage is listed in SerialClasses, so readObject admits it.
      writeObject(bb, nm)
  }

  // list directory files message
  Serializer(Message.NFListDirectFilesMessage.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFListDirectoryFilesMessage]
      writeMessageHead(bb, m)
      // Layout: the count, then each directory as a UTF-8 string.
      bb.writeInt(m.directories.length)
      for (i <- m.directories.indices) {
        writeString(m.directories(i), bb)
      }
  }
  DeSerializer(Message.NFListDirectFilesMessage.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val size = bb.readInt()
      val directories = new Array[String](size)
      for (i <- 0 until size) {
        directories(i) = readString(bb)
      }
      new NFListDirectoryFilesMessage(mh.from, mh.sessionId, directories)
  }

  // file infos
  Serializer(Message.NFFileInfo.id) = {
    (nm: NFMessage, bb: ByteBuf) =>
      val m = nm.asInstanceOf[NFDirectoryFileInfo]
      writeMessageHead(bb, m)
      // Same layout as the directory list: a count, then UTF-8 strings.
      bb.writeInt(m.files.length)
      for (i <- m.files.indices) {
        writeString(m.files(i), bb)
      }
  }
  DeSerializer(Message.NFFileInfo.id) = {
    (bb: ByteBuf) =>
      val mh = readMessageHead(bb)
      val size = bb.readInt()
      val files = new Array[String](size)
      for (i <- 0 until size) {
        files(i) = readString(bb)
      }
      new NFDirectoryFileInfo(mh.from, mh.sessionId, files)
  }

  // incomplete frames are dropped
  private def handleAbandonedMessage(byteBuf: ByteBuf, addr: java.net.SocketAddress): NFMessage = {
    // Consumes nothing from the buffer and returns null.
    null
  }

  /**
   * Read once on first use. When set, unknown ordinals and every message sent or received are
   * logged.
   */
  lazy private val debugMessage = NightFury.getInstance().nfMessageDebug()

  /**
   * Returns null unless more than four bytes are readable and the whole frame has arrived; the
   * length is peeked with getInt, so the reader index is unchanged on that path. A prefix of 40
   * with 30 readable bytes returns null and consumes nothing. With 40 or more readable, the prefix
   * and ordinal are consumed and the registered deserializer reads the rest.
   */
  def deserializeMsg(byteBuf: ByteBuf, sa: java.net.SocketAddress): NFMessage = {
    // Exactly four readable bytes also counts as too short.
    if (byteBuf.readableBytes() > 4) {
      val len = byteBuf.getInt(byteBuf.readerIndex())
      if (byteBuf.readableBytes() < len) {
        return handleAbandonedMessage(byteBuf, sa)
      }
      byteBuf.skipBytes(4)
      val ordinal = byteBuf.readInt()
      if (debugMessage) {
        if (ordinal >= DeSerializer.length || DeSerializer(ordinal) == null) {
          logError(s"Message deserialize error with ordinal" +
            s" $ordinal, msg $byteBuf")
        }
      }
      // An unregistered ordinal fails here; the debug branch above only logs first.
      assert(DeSerializer(ordinal) != null, s"Unknown message ordinal $ordinal")
      // Metrics record the full frame length, prefix included.
      nfMetrics.inPackage(len)
      val ret = DeSerializer(ordinal)(byteBuf)
      if (debugMessage) {
        logInfo(s"Get message $ret from $sa")
      }
      ret
    } else {
      handleAbandonedMessage(byteBuf, sa)
    }
  }

  /**
   * Writes one complete frame: it reserves the length slot, lets the registered serializer write
   * the head and body, then patches the length.
   */
  def serializeMsg(byteBuf: ByteBuf, msg: NFMessage): Unit = {
    // reserve 4 bytes to write length
    val idx = writeStartTag(byteBuf)
    if (debugMessage) {
      logInfo(s"Message $msg from Session-${msg.sessionId} start serializing...")
    }
    try {
      Serializer(msg.ordinal)(msg, byteBuf)
      if (debugMessage) {
        logInfo(s"Message $msg from Session-${msg.sessionId} finish serializing...")
      }
    } catch {
      case t: Throwable =>
        log.error(s"[NightFury] Error found in message serialize", t)
        throw t
    } finally {
      // Runs even when the serializer throws, so the slot is patched and the partial length is
      // counted before the error propagates.
      val len = writeEndTag(byteBuf, idx)
      nfMetrics.outPackage(len)
    }
  }

  // Runs as the last step of this object's initialization, after every table entry above is
  // registered.
  DatapipeMessage.init()
}
