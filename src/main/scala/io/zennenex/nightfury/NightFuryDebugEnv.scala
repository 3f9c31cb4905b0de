/*
 * Reads NightFury test and debug switches from environment variables once, when the object first
 * initializes, so later changes to the environment are not seen.
 */
package io.zennenex.nightfury

/**
 * Specify some system environment variables for nightfury debug or test.
 */
object NightFuryDebugEnv {

  val IsInTest = {
    val v = System.getenv("NF_TEST")
    if (v == null) false else v.toLowerCase == "true"
  }

  val DEBUG = false

  val LOCAL_DATA_READ: Boolean = {
    val v1 = System.getenv("NF_LOCAL_READER")
    // Reading is on when the variable is unset or holds anything but false in any letter case.
    if (v1 == null) true else v1.toLowerCase != "false"
  }

  @inline def DEBUG_MSG(s: String): Unit = {
    if (DEBUG) {
      println("NFDBG: [Thread-%s] %s".format(java.lang.Thread.currentThread().getId, s))
    }
  }
}
