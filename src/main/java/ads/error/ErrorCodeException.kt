/*
 * Ad error that carries a numeric code alongside its message.
 */
package ads.error

class ErrorCodeException(message: String, val code: Int) : AdException(message)
