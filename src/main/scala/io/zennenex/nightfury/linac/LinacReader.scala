/*
 * Picks a reader implementation from a file name's prefix and builds it through a registry of
 * generator wrappers keyed by reader type. The registry is filled when the companion object
 * initializes. getLinacReader then unwraps the matching generator and calls its factory. Readers
 * hand out ByteBuffers through getFileContent, which callers return with freeByteBuffer, and close
 * releases the file.
 */
package io.zennenex.nightfury.linac

import java.io.RandomAccessFile
import java.nio.channels.FileChannel.MapMode
import java.nio.{ByteBuffer, MappedByteBuffer}

import io.zennenex.nightfury.linac.file.LinacFile
import io.zennenex.nightfury.linac.file.data.{LinacNFPureDataFile, LinacNFPureDataPlayer, LinacNFRawDataFile}

import scala.collection.mutable

object LinacReader {
  /**
   * Mutable and unsynchronized; a later registration for the same type replaces the earlier one.
   */
  private val linacReaderGenerators: mutable.HashMap[LinacReaderType.LinacReaderType, LinacReaderGenerator] = mutable.HashMap.empty[LinacReaderType.LinacReaderType, LinacReaderGenerator]

  // These run at object initialization, so these two types are available before any getLinacReader
  // call.
  registerLiancReaderGenerator(LinacReaderType.RawFileReader, LinacRawFileReaderGenerator(generateRawFileReader))
  registerLiancReaderGenerator(LinacReaderType.NFFileReader, LinacNFFileReaderGenerator(generateNFFileReader))

  private def generateRawFileReader(fd: Int, path: String, readOnly: Boolean): LinacReader = new LinacRawFileReader(fd, path, readOnly)

  private def generateNFFileReader(fd: Int, path: String, readOnly: Boolean, replay: Boolean): LinacReader = new LinacNFFileReader(fd, path, readOnly, replay)

  def registerLiancReaderGenerator(readerType: LinacReaderType.LinacReaderType, generator: LinacReaderGenerator): Unit = linacReaderGenerators.put(readerType, generator)

  private def getLinacReaderType(path: String): LinacReaderType.LinacReaderType = {
    // "nf_data" maps to RawFileReader, "dimension_x" to DimensionFileReader, and any other name,
    // including "raw_x", to NFFileReader.
    if (path.startsWith("nf_")) LinacReaderType.RawFileReader else if (path.startsWith("dimension_")) LinacReaderType.DimensionFileReader else LinacReaderType.NFFileReader
  }

  def getLinacReader(fd: Int, path: String, readOnly: Boolean, replay: Boolean): LinacReader = {
    val readerType = getLinacReaderType(path)
    linacReaderGenerators.get(readerType) match {
      // A "dimension_" path lands here unless someone has called registerLiancReaderGenerator for
      // DimensionFileReader, since the object registers only the raw and NF types.
      case None => throw new RuntimeException(s"No such reader type $readerType")
      // The raw factory takes no replay argument, so the replay flag is dropped for raw files.
      case Some(generator) => generator match {
        case LinacNFFileReaderGenerator(func) => func(fd, path, readOnly, replay)
        case LinacRawFileReaderGenerator(func) => func(fd, path, readOnly)
        case LinacDimensionFileReaderGenerator(func) => func(fd, path, readOnly, replay)
      }
    }
  }

}

abstract class LinacReader(val fd: Int, val filePath: String, readOnly: Boolean, val readerType: LinacReaderType.LinacReaderType) {
  def getFileContent(position: Long, length: Int): ByteBuffer

  /**
   * The default does nothing; the NF reader overrides it to hand buffers back to its LinacFile.
   */
  def freeByteBuffer(byteBuffer: ByteBuffer): Unit = {}

  def close(): Unit

  def getLength(): Long
}

class LinacRawFileReader(fd: Int, filePath: String, readOnly: Boolean) extends LinacReader(fd, filePath, readOnly, LinacReaderType.RawFileReader) {
  val raf = new RandomAccessFile(filePath, if (readOnly) "r" else "rw")
  /**
   * The whole file is mapped once at construction, so getLength reports the live file length while
   * reads see only the mapped extent.
   */
  val mMap: MappedByteBuffer = raf.getChannel.map(MapMode.READ_ONLY, 0, raf.length())

  override def getFileContent(position: Long, length: Int): ByteBuffer = {
    // slice gives each call its own position and limit over the shared mapping, so callers don't
    // disturb mMap or each other; position 10 and length 4 yield a view with position 10 and limit
    // 14.
    val mp: ByteBuffer = mMap.slice()
    mp.position(position.toInt)
    mp.limit(position.toInt + length)
    mp
  }

  override def getLength(): Long = raf.length()

  override def close(): Unit = raf.close()
}

class LinacNFFileReader(fd: Int, filePath: String, readOnly: Boolean, replay: Boolean) extends LinacReader(fd, filePath, readOnly, LinacReaderType.NFFileReader) {
  /**
   * With replay set, the player is used whatever the name; otherwise a "raw_" prefix selects the
   * raw-data file.
   */
  val linacFile: LinacFile = if (replay) new LinacNFPureDataPlayer(fd, filePath) else {
    if (filePath.startsWith("raw_")) new LinacNFRawDataFile(fd, filePath) else new LinacNFPureDataFile(fd, filePath)
  }

  override def getFileContent(position: Long, length: Int): ByteBuffer = linacFile.read(position, length)

  override def freeByteBuffer(byteBuffer: ByteBuffer): Unit = linacFile.freeByteBuffer(byteBuffer)

  override def close(): Unit = {
    linacFile.close()
  }

  /**
   * This reader reports -1 instead of a length.
   */
  override def getLength(): Long = -1
}
