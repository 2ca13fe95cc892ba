/*
 * Writes uncaught coroutine exceptions to the Android error log under the CyreLin tag; the key it
 * is built with makes it the context's exception handler.
 */
package video

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs uncaught exceptions from video-completion coroutines. */
internal class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("CyreLin", "Unhandled error in CyreLin video-completion task", exception)
    }
}
