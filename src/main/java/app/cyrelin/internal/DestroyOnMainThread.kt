/*
 * Turns the ad's destroyOnMainThread call into a no-argument function value.
 */
package app.cyrelin.internal

import com.obderio.cyrelin.InterstitialAd

internal class DestroyOnMainThread(private val ad: InterstitialAd) : () -> Unit by { ad.destroyOnMainThread() }
