/*
 * Declares an empty statistics class with no fields or methods.
 */
package io.zennenex.nightfury.linac.file.all

class LinacBaseStatistics {

}
