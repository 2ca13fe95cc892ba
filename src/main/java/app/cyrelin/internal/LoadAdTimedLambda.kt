/*
 * Builds a coroutine block that calls ad.loadAd with the given context and timeout, returning
 * Unit.
 */
package app.cyrelin.internal

import android.content.Context
import com.obderio.cyrelin.InterstitialAd
import kotlinx.coroutines.CoroutineScope

internal fun loadAdTimedLambda(ad: InterstitialAd, context: Context, timeoutMs: Long): suspend CoroutineScope.() -> Unit = {
    ad.loadAd(context, timeoutMs)
}
