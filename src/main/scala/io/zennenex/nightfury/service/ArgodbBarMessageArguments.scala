/*
 * Serializable base for ArgodbBar payloads that holds an integer code and a source string, both of
 * which toString prints.
 */
package io.zennenex.nightfury.service

abstract class ArgodbBarMessageArguments(val code : Int, val source : String) extends Serializable {
  private val serialVersionUID: Long = -1L

  override def toString: String = {
    s"ArgodbBarMessageArguments(code=$code, source=$source)"
  }
}
