/*
 * Captures an activity and ad id so that invoking it calls ad.showCachedAd with both.
 */
package app.cyrelin.internal

import android.app.Activity
import com.obderio.cyrelin.InterstitialAd

internal class ShowDialogLambda(
    private val ad: InterstitialAd,
    private val activity: Activity,
    private val adId: String
) : () -> Unit by { ad.showCachedAd(activity, adId) }
