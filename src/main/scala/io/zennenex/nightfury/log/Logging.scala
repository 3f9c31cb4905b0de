package io.zennenex.nightfury.log

import org.apache.log4j.Logger

/**
  * Mix-in that gives a class a log4j logger named after it.
  */
trait Logging {
  @transient lazy val log: Logger = Logger.getLogger(this.getClass.getName.stripSuffix("$"))

  def logInfo(msg: => String): Unit = if (log.isInfoEnabled) log.info(msg)

  def logDebug(msg: => String): Unit = if (log.isDebugEnabled) log.debug(msg)

  def logWarning(msg: => String): Unit = log.warn(msg)

  def logWarning(msg: => String, t: Throwable): Unit = log.warn(msg, t)

  def logError(msg: => String): Unit = log.error(msg)

  def logError(msg: => String, t: Throwable): Unit = log.error(msg, t)
}
