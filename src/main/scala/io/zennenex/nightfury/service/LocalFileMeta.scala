/*
 * Pairs a host and port with an array of file info strings.
 */
package io.zennenex.nightfury.service

case class LocalFileMeta(hostPort: NetworkHostPort, fileInfo: Array[String])
