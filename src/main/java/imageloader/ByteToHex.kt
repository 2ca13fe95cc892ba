/*
 * Formats a number's low byte as two lowercase hex digits, so 255 gives "ff".
 */
package imageloader

internal val ByteToHex: (Number) -> String = { String.format("%02x", it.toByte()) }
