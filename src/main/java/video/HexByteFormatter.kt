package video

/** Formats a byte as two lowercase hex characters, for cache-key generation. */
internal object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes format as their unsigned value, so -1 gives "ff" and the output is always two
     * characters.
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
