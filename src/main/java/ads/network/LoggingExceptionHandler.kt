package ads.network

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler that logs exceptions escaping network tasks.
 */
internal class LoggingExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    /**
     * Only logs under the CyreLin tag; nothing is rethrown or retried from here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("CyreLin", "Unhandled error in CyreLin network task", exception)
    }
}
