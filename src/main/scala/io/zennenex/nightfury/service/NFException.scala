/*
 * Defines the exceptions for failures involving a remote host and port, and three wrappers that
 * run a block and convert its errors. An NFException from the block is rethrown as it is, so
 * nested wrappers do not wrap twice. Any other throwable is wrapped with the target and an
 * exInSend flag that records whether the failure happened while sending.
 */
package io.zennenex.nightfury.service

/**
  * Define the Exception for Nightfury Block Transfer Service, which involves a remote target.
  */
abstract class NFException(msg: String, cause: Throwable) extends Exception(msg, cause)

/**
 * Only this class and its subclasses expose target and exInSend as fields.
 */
class NFToTargetException(val target:        NetworkHostPort,
                          msg:               String,
                          val exInSend:      Boolean,
                          cause: Throwable) extends NFException(msg, cause)

/**
 * Extends NFException directly, so a handler for NFToTargetException does not catch it, and its
 * target is not kept as a field.
 */
class NFConnectTargetException(target:        NetworkHostPort,
                               msg:               String,
                               exInSend:      Boolean,
                               cause: Throwable)
  extends NFException(msg, cause)

/**
 * Connection creation counts as a send failure, so exInSend is always true here.
 */
class NFCreateConnectionException(target:      NetworkHostPort,
                                  msg:               String,
                                  cause:       Throwable)
  extends NFToTargetException(target, msg, exInSend = true, cause)

class NFGetShuffleInfoException(target:        NetworkHostPort,
                                val shuffleId: Int,
                                val reduceId:  Int,
                                msg:           String,
                                exInSend:      Boolean,
                                cause:         Throwable)
  extends NFToTargetException(target, msg, exInSend, cause)

class NFGetShuffleDataException(target:        NetworkHostPort,
                                val shuffleId: Int,
                                val reduceId:  Int,
                                val mapIds:    Array[Int],
                                msg:           String,
                                exInSend:      Boolean,
                                cause:         Throwable)
  extends NFToTargetException(target, msg, exInSend, cause)

object NFException {

  /**
   * Wraps connection errors as NFConnectTargetException with exInSend false. Because f is by-name,
   * it is evaluated inside the try.
   */
  def WrapConnExceptionAsNFException[T](target: NetworkHostPort)(f: => T): T =
    try {
      f
    } catch {
      case nfe: NFException => throw nfe
      case throwable: Throwable =>
        throw new NFConnectTargetException(target,
          s"message to ${target.toReadableString()} failed.",
          exInSend = false,
          cause = throwable)
    }

  def WrapSendExceptionAsNFException[T](target: NetworkHostPort)(f: => T): T =
    try {
      f
    } catch {
      case nfe: NFException => throw nfe
      case throwable: Throwable =>
        throw new NFToTargetException(target,
          s"message to ${target.toReadableString()} failed.",
          exInSend = true,
          cause = throwable)
    }

  /**
   * Produces the same exception type as the send wrapper, differing only in exInSend being false.
   */
  def WrapRecvExceptionAsNFException[T](target: NetworkHostPort)(f: => T): T =
    try {
      f
    } catch {
      case nfe: NFException => throw nfe
      case throwable: Throwable =>
        throw new NFToTargetException(target,
          s"message to ${target.toReadableString()} failed.",
          exInSend = false,
          cause = throwable)
    }
}
