/*
 * Lists the message kinds that NFMessage subclasses pass as their type tag. Each Value call takes
 * the next integer id in declaration order, starting at 0.
 */
package io.zennenex.nightfury.service

object Message extends Enumeration {
  /**
   * Each name in this list gets its own Value call, so NFLoopback is id 0 and NFErrorMessage is id
   * 28. Inserting or reordering a name shifts the id of every value after it.
   */
  val
  NFLoopback,
  NFRegisterDimensionLocal,
  NFRegisterDimensionLocalAck,
  NFGetDimensionLocalFileInfo,
  NFGetDimensionLocalFileInfoAck,
  NFGetDimensionLocalFileData,
  NFGetDimensionLocalFileDataAck,
  NFRegisterShuffle,
  NFRegisterShuffleAck,
  NFVerifyConnection,
  NFVerifyConnectionAck,
  NFServerHeartbeat,
  NFGetShuffleInfo,
  NFGetShuffleInfoAck,
  NFMarkShuffleResourceTimeout,
  NFGetReduceBlockData,
  NFGetReduceBlockDataAck,
  NFFreeShuffleReaderByIteratorId,
  NFCreateDatapipeGroup,
  NFCreateDatapipeGroupAck,
  NFDestroyDatapipeGroup,
  NFDestroyDatapipeIterator,
  NFDatapipeGroupSendRequest,
  NFDatapipeGroupSendResponse,
  NFUDFMessageWithoutAck,
  NFUDFMessageWithAck,
  NFContrastMessage,
  ArgodbBarMessage,
  NFErrorMessage                = Value

  /**
   * Numbering carries on from the list above, so NFUDFNonHPMessage is id 29 and
   * NFRegisterResultAck is id 33.
   */
  val NFUDFNonHPMessage         = Value
  val NFListDirectFilesMessage  = Value
  val NFFileInfo                = Value
  val NFRegisterResultSink      = Value
  val NFRegisterResultAck       = Value
  //MESSAGES: END
}
