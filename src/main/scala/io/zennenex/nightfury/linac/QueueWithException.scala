/*
 * Pairs a ByteBuffer queue with a throwable queue, empty by default.
 */
package io.zennenex.nightfury.linac

import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

case class QueueWithException(queue: LinkedBlockingQueue[ByteBuffer], ex: LinkedBlockingQueue[Throwable] = new LinkedBlockingQueue[Throwable]())
