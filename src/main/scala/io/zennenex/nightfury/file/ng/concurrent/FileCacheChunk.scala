/*
 * Pairs a chunk's start position in the file with its loaded buffer.
 */
package io.zennenex.nightfury.file.ng.concurrent

import java.nio.ByteBuffer

class FileCacheChunk(val stPos: Long, val buf: ByteBuffer) {
}
