/*
 * Defines reply messages that serialise themselves into a Netty ByteBuf, each with its own field
 * layout. Ints, longs and strings are written in little-endian order through the LinacUtils
 * helpers.
 */
package io.zennenex.nightfury.linac

import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer

import io.netty.buffer.ByteBuf
import LinacUtils._

abstract class LinacMessage {
  def write(byteBuf: ByteBuf): Unit
}

class LinacExceptionAckMessage(t: Throwable) extends LinacMessage {
  override def write(byteBuf: ByteBuf): Unit = {
    // A leading -1 flags an error, and a length-prefixed UTF-8 string with the message and stack
    // trace follows it.
    writeByteBufInt(byteBuf, -1)
    val errorMsg = t.getMessage + "\n" + t.getStackTraceString
    writeByteBufString(byteBuf, errorMsg)
  }
}

class LinacFileOpenAckMessage(fd: Int, fileSize: Long) extends LinacMessage {
  override def write(byteBuf: ByteBuf): Unit = {
    // The size goes first as an 8-byte long, then the descriptor as a 4-byte int.
    writeByteBufLong(byteBuf, fileSize)
    writeByteBufInt(byteBuf, fd)
  }
}

class LinacFileReadAckMessage(content: ByteBuffer, length: Int) extends LinacMessage {
  override def write(byteBuf: ByteBuf): Unit = {
    // A negative length falls back to the buffer's limit; for example, length -1 with limit 512
    // writes the prefix 512.
    if (length >= 0) {
      writeByteBufInt(byteBuf, length)
    } else {
      writeByteBufInt(byteBuf, content.limit())
    }
    byteBuf.writeBytes(content)
  }
}

class LinacFileExistsMessage(exists: Boolean) extends LinacMessage {
  override def write(byteBuf: ByteBuf): Unit = {
    byteBuf.writeBoolean(exists)
  }
}

/**
 * On success it writes status byte 0, an int length and the result bytes; on failure it writes
 * errorCode, an int length and UTF-8 text, and the one-argument throwable constructor uses code 1.
 */
class LinacJavaStaticFuncCallMessage(result: Array[Byte],
                                     throwable: Throwable,
                                     errorCode: Byte) extends LinacMessage {
  def this(result: Array[Byte]) {
    this(result, null, 0)
  }

  def this(throwable: Throwable) {
    this(null, throwable, 1)
  }

  def this(throwable: Throwable, errorCode: Byte) {
    this(null, throwable, errorCode)
  }

  override def write(byteBuf: ByteBuf): Unit = {
    if (throwable == null) {
      byteBuf.writeByte(0)
      writeByteBufInt(byteBuf, result.length)
      byteBuf.writeBytes(result)
    } else {
      byteBuf.writeByte(errorCode)
      val errorMessage = throwable match {
        // Reflective calls wrap the real exception, so the report uses the target's message and
        // trace.
        case invoc: InvocationTargetException =>
          "%s\n%s".format(
            invoc.getTargetException.getMessage,
            invoc.getTargetException.getStackTraceString)
        case _ =>
          "%s\n%s".format(throwable.getMessage, throwable.getStackTraceString)
      }
      val errorBytes = errorMessage.getBytes("utf-8")
      writeByteBufInt(byteBuf, errorBytes.length)
      byteBuf.writeBytes(errorBytes)
    }
  }
}
