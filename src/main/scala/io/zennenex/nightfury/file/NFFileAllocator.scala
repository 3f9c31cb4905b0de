/*
 * Declares how files are allocated per shuffle and file id, and how their IO failures are handled.
 */
package io.zennenex.nightfury.file

import java.io.{File, IOException}

trait NFFileAllocator {
  def allocateFile(shuffleId: Int, fileId: Int): File;
  def hanldeIOException(shuffleFile: File, e: IOException): Unit;
}
