/*
 * Ad error that wraps an I/O failure as its cause, which may be null.
 */
package ads.error

import java.io.IOException

class NetworkIoException(message: String, cause: IOException?) : AdException(message, cause)
