package app.cyrelin.internal

import com.obderio.cyrelin.AdLoadCallback
import com.obderio.cyrelin.AdLoadResult
import com.obderio.cyrelin.InterstitialAd
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a coroutine block that delivers one result to every callback, in list order.
 */
internal fun loadResultNotifier(
    ad: InterstitialAd,
    callbacks: List<AdLoadCallback>,
    result: AdLoadResult
): suspend CoroutineScope.() -> Unit = {
    // Results are not delivered once the ad has been destroyed.
    if (!ad.destroyed) {
        callbacks.forEach { it.onResult(result) }
    }
}
