/*
 * Ad error for a decoding failure, optionally keeping the serialization exception as its cause.
 */
package ads.error

import kotlinx.serialization.SerializationException

class DecodeException(
    message: String,
    cause: SerializationException? = null,
) : AdException(message, cause)
