/*
 * Hands out sessions whose ids come from an atomic counter and keeps them in a concurrent map, so
 * completion and error callbacks that carry only an id can find their session. actionDone
 * optionally stores a result and then signals the session. actionError forwards a throwable to the
 * session. Ids with no session are ignored, and logged only when debugMessage is set.
 */
package io.zennenex.nightfury.service

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import io.zennenex.nightfury.log.Logging

/**
  * This class used for session manage
  */
class NFSessionManager(debugMessage: Boolean) extends Logging{
  private val sessionIdAllocator = new AtomicLong(0)
  // sessionsMap holds the sessions by their id
  private[service] val sessionsMap = new ConcurrentHashMap[Long, NFSession]()

  /**
    * create a new session
    */
  def newSession() = {
    val session = new NFSession(sessionIdAllocator.getAndIncrement, this)
    sessionsMap.put(session.sessionId, session)
    session
  }

  def actionDone(sessionId: Long, result: Any): Unit = {
    val nfSession = sessionsMap.get(sessionId)
    if (nfSession == null) {
      if (debugMessage)
        logError(s"Found unknown sessionId $sessionId with result $result")
    } else {
      // A null result means nothing is stored, so the one-argument overload only signals
      // completion.
      if (result != null) nfSession.setResult(result)
      nfSession.actionDone()
    }
  }
  
  def actionDone(sessionId: Long): Unit = {
    actionDone(sessionId, null)
  }

  def actionError(sessionId: Long, t: Throwable): Unit = {
    actionError(sessionsMap.get(sessionId), t)
  }
  
  def actionError(session: NFSession, t: Throwable): Unit = {
    if (session != null) session.actionError(t)
  }

  def getSession(sessionId: Long) = sessionsMap.get(sessionId)
}
