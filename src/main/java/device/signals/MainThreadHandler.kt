/*
 * Wraps Handler.post on the main looper, so a block runs later even when post is called from the
 * main thread.
 */
package device.signals

import android.os.Handler
import android.os.Looper

/** Runs blocks on the main looper, always posted, so callers are ordered against each other. */
internal object MainThreadHandler {
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
