/*
 * Deletes a file, counting an already missing file as deleted.
 */
package io.zennenex.nightfury.file

import java.io.File

object FileUtils {
  def optimisticDelete(f: File): Boolean = if (f.exists()) f.delete() else true
}
