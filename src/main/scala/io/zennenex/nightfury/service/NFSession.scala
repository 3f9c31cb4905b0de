/*
 * Pairs one waiting caller with a later completion signal through a one-shot latch. A caller
 * blocks in wait until actionDone or actionError releases the latch or the timeout passes. It then
 * reads getResult, hasError and getCause. Each wait call removes the session from its manager's
 * map.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.{CountDownLatch, TimeUnit}

class NFSession(val sessionId: Long,
                sessionManager: NFSessionManager) {

  private val lock = new CountDownLatch(1)
  private var result: Any = null
  private var cause: Throwable = null

  /**
   * A cause already set skips waiting entirely; a latch still at 1 after await means timeout. The
   * finally step unregisters the session on every path.
   */
  def wait(timeoutMS: Int): Unit = {
    try {
      if (cause == null) {
        lock.await(timeoutMS, TimeUnit.MILLISECONDS)
        if (lock.getCount != 0) {
          cause = new Exception("Session-%s wait time exceed %sms".format(sessionId, timeoutMS))
        }
      }
    } catch {
      case t: Throwable =>
        cause = t
    } finally {
      sessionManager.sessionsMap.remove(this.sessionId)
    }
  }

  def setResult(r: Any) = {
    this.result = r
  }

  def getResult(): Any = result
  def hasError: Boolean = cause != null
  def getCause: Throwable = cause

  /**
   * The cause is stored before the latch is released, so the released waiter sees it.
   */
  def actionError(t: Throwable): Unit = {
    cause = t
    lock.countDown()
  }

  def actionDone(): Unit = {
    lock.countDown()
  }
}
