/*
 * Relays popup dialog events to CyreLinManager and then to the ad's listener. The ad's imageDialog
 * is cleared only on failure or dismissal, not on show or click. Because dialogRef is read only
 * when onAdFailed runs, its element is whatever was stored in it after this listener was built.
 */
package app.cyrelin.internal

import android.app.Activity
import ads.listener.AdEventListener
import ads.listener.AdPopupDialog
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.InterstitialAd
import com.obderio.cyrelin.CyreLinManager
import com.obderio.cyrelin.internal.model.AdResponse
import kotlin.jvm.internal.Ref

/**
 * Forwards popup dialog events to CyreLinManager and to the ad's optional listener.
 */
internal class DialogCallbacks(
    private val activity: Activity,
    private val response: AdResponse,
    private val ad: InterstitialAd,
    private val dialogRef: Ref.ObjectRef<AdPopupDialog>
) : AdEventListener {
    /**
     * The ad drops the failed dialog before its listener is told of the error.
     */
    override fun onAdFailed(error: AdError) {
        ad.imageDialog = null
        CyreLinManager.onDialogFailedToShow(dialogRef.element)
        ad.adListener?.onAdFailedToShow(error)
    }

    override fun onAdDismissed() {
        ad.imageDialog = null
        CyreLinManager.onDialogDismissed()
        ad.adListener?.onAdDismissed()
    }

    override fun onAdClicked() {
        ad.adListener?.onAdClicked()
    }

    /**
     * CyreLinManager gets the activity and response before the listener hears onAdShown.
     */
    override fun onAdShown() {
        CyreLinManager.onDialogShown(activity, response)
        ad.adListener?.onAdShown()
    }

    /**
     * Only an impression is reported here; the ad listener gets no load event.
     */
    override fun onAdLoaded() {
        CyreLinManager.onImpressionSent()
    }
}
