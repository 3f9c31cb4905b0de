/*
 * Identifies a host and port, optionally tagged with a UUID, with a text form "host:port:uuid"
 * that apply(String) parses back. A null UUID is treated as unknown and printed as "UNKNOWN";
 * UnknownHostPort is the shared instance for that case. Equality ignores host case and includes
 * the UUID. newNetworkHostPort builds instances with a random UUID, because the two-argument apply
 * always throws.
 */
package io.zennenex.nightfury.service

import java.util.UUID

import io.zennenex.nightfury.service.NetworkHostPort.UNKNOWN_UUID

/**
  * Host port class for NightFury
  *
  * @param host host name or IP address
  * @param port port number
  * @param uuid universally unique ID
  */
class NetworkHostPort(val host: String, val port: Int, val uuid: UUID) extends Serializable {

  override def toString(): String = {
    if (uuid != UNKNOWN_UUID) {
      return host + ":" + port + ":" + uuid.toString
    } else {
      return host + ":" + port + ":UNKNOWN"
    }
  }

  /**
   * The hash uses only the lower-cased host and the port. Instances that are equal but have
   * different host case therefore still hash alike.
   */
  override def hashCode(): Int = {
    return host.toLowerCase(java.util.Locale.ROOT).hashCode * 31 + port
  }

  override def equals(o: Any): Boolean = o match {
    case that: NetworkHostPort =>
      that.host.equalsIgnoreCase(this.host) && that.port == this.port && that.uuid == this.uuid
    case _ => false
  }

  /**
   * Unlike equals, this ignores the UUID and compares host case-sensitively. For example, "A:1"
   * and "a:1" do not match here.
   */
  def matchHostPort(other: NetworkHostPort): Boolean = {
    if (other == null) return false
    host == other.host && port == other.port
  }

  def toReadableString(): String = {
    return toString + "/id:" + NetworkHostPortResolver.resolveName(this).getOrElse("N/A")
  }
}

object UnknownHostPort extends NetworkHostPort("unknown", -1, UNKNOWN_UUID)

object NetworkHostPort extends Serializable {
  val UNKNOWN_UUID = null

  def apply(host: String, port: Int) = {
    throw new IllegalArgumentException("Does not support this API anymore.")
  }

  def apply(host: String, port: Int, uuid: UUID): NetworkHostPort = {
    return new NetworkHostPort(host, port, uuid)
  }

  def newNetworkHostPort(host: String, port: Int): NetworkHostPort = {
    return new NetworkHostPort(host, port, UUID.randomUUID)
  }

  /**
   * Exactly three colon-separated tokens are required. Any third token of "UNKNOWN" returns
   * UnknownHostPort, whatever the host and port are, so "h:80:UNKNOWN" yields "unknown:-1".
   * Otherwise the third token must parse as a UUID, and the port must parse as an Int.
   */
  def apply(hostPort: String): NetworkHostPort = {
    val tokens: Array[String] = hostPort.split(':')
    // Special handling UnknownHostPort
    if (tokens.length == 3 && tokens(2) == "UNKNOWN") {
      return UnknownHostPort;
    }
    if (tokens.length != 3) {
      throw new IllegalArgumentException("Error NetworkHostPort string: " + hostPort)
    } else {
      val uuid: UUID = UUID.fromString(tokens(2))
      return new NetworkHostPort(tokens(0), tokens(1).toInt, uuid)
    }
  }
}
