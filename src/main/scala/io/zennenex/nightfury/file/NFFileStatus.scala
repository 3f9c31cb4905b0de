/*
 * Pairs an NFFileFormat with mutable in-use and full flags, both false by default.
 */
package io.zennenex.nightfury.file

case class NFFileStatus(nfFileFormat: NFFileFormat, var inUsed: Boolean = false, var isFull: Boolean = false)
