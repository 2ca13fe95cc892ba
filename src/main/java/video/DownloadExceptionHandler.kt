/*
 * Logs uncaught exceptions from download coroutines under the "CyreLin" tag and does not rethrow
 * them.
 */
package video

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Coroutine exception handler that logs unexpected background exceptions instead of rethrowing. */
internal class DownloadExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception is only logged, so any cleanup or retry must happen elsewhere.
        Log.e("CyreLin", "Unhandled error in CyreLin video download task", exception)
    }
}
