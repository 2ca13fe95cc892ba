/*
 * Captures a context, timeout and callback so that a later no-argument invoke calls
 * ad.requestAdOnMainThread with all three.
 */
package app.cyrelin.internal

import android.content.Context
import com.obderio.cyrelin.AdLoadCallback
import com.obderio.cyrelin.InterstitialAd

internal class RequestAdOnMainThread(
    private val ad: InterstitialAd,
    private val context: Context,
    private val timeoutMs: Long,
    private val callback: AdLoadCallback
) : () -> Unit by { ad.requestAdOnMainThread(context, timeoutMs, callback) }
