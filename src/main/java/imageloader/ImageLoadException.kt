/*
 * IOException subtype that takes only a message and no cause.
 */
package imageloader

import java.io.IOException

class ImageLoadException(
    message: String,
) : IOException(message)
