/*
 * Builds a coroutine block that runs ad.fetchAdResponse with the given context and returns its
 * result.
 */
package app.cyrelin.internal

import android.content.Context
import com.obderio.cyrelin.InterstitialAd
import kotlinx.coroutines.CoroutineScope

internal fun loadAdLambda(ad: InterstitialAd, context: Context): suspend CoroutineScope.() -> Any? = {
    ad.fetchAdResponse(context)
}
