package io.zennenex.nightfury.linac

import java.io.DataInputStream
import java.net.Socket
import java.nio.{ByteBuffer, ByteOrder}

/** The engine's side of the Linac socket, as LinacService reads requests and LinacMessage writes replies. */
class LinacTestClient(port: Int) {
  private val socket = new Socket("127.0.0.1", port)
  socket.setSoTimeout(20000)
  private val in = new DataInputStream(socket.getInputStream)

  private def le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

  private def send(handleId: Int, body: ByteBuffer*): Unit = {
    val len = 5 + body.map(_.position()).sum
    val frame = le(len).putInt(len).put(handleId.toByte)
    body.foreach(b => frame.put(b.array, 0, b.position()))
    socket.getOutputStream.write(frame.array)
  }

  private def bytes(n: Int) = { val b = new Array[Byte](n); in.readFully(b); b }

  private def int() = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt

  private def lenBytes(b: Array[Byte]) = le(4 + b.length).putInt(b.length).put(b)

  /** Returns (file length, fd). */
  def open(name: String): (Long, Int) = {
    send(0, lenBytes(name.getBytes("UTF-8")))
    val r = ByteBuffer.wrap(bytes(12)).order(ByteOrder.LITTLE_ENDIAN)
    (r.getLong, r.getInt)
  }

  /** The bytes read; an exception ack (-1) is thrown with its message. */
  def read(fd: Int, length: Int = -1, position: Long = 0): Array[Byte] = {
    send(1, le(16).putInt(fd).putInt(length).putLong(position))
    val n = int()
    if (n == -1) throw new RuntimeException(new String(bytes(int()), "UTF-8")) else bytes(n)
  }

  def close(fd: Int): Unit = send(3, le(4).putInt(fd))

  def exists(name: String): Boolean = {
    send(11, lenBytes(name.getBytes("UTF-8")))
    in.readByte() == 1
  }

  /** Returns (status, result bytes or error message). */
  def runFunc(name: String, args: Array[Byte]*): (Int, Array[Byte]) = {
    send(31, Seq(lenBytes(name.getBytes("UTF-8")), le(4).putInt(args.length)) ++ args.map(lenBytes): _*)
    val status = in.readByte()
    (status, bytes(int()))
  }

  /** Sends a request that fails; returns the message of its exception ack (-1). */
  def failing(handleId: Int, body: Array[Byte]): String = {
    send(handleId, lenBytes(body))
    assert(int() == -1)
    new String(bytes(int()), "UTF-8")
  }

  def shutdown(): Unit = socket.close()
}
