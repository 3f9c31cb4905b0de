/*
 * Marker trait grouping the reader factory wrappers.
 */
package io.zennenex.nightfury.linac

trait LinacReaderGenerator {}
