/*
 * Checks that CyreLinUnityListener passes an ad's events to its Unity callbacks in order: shown,
 * then dismissed once the close button is clicked, then a failure with AD_NOT_READY when the same
 * ad is shown a second time.
 */
package ir.priraro.unity

import android.app.Activity
import android.view.View
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class CyreLinUnityListenerTest : SdkTest() {
    @Test
    fun unityCallbacksGetTheEventsOfAShownAd() {
        val seen = mutableListOf<String>()
        val listener = CyreLinUnityListener()
        listener.setCallbacks(object : CyreLinUnityCallbacks {
            override fun onAdShown() { seen += "shown" }
            override fun onAdDismissed() { seen += "dismissed" }
            override fun onAdClicked() { seen += "clicked" }
            override fun onAdFailedToShow(error: AdError) { seen += "failed:${error.code}" }
            override fun onRewarded() { seen += "rewarded" }
        })
        serveAd()
        val (ad, adId) = loadedAd()
        ad.setAdListener(listener)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(activity, adId)
        awaitMain { seen.isNotEmpty() }
        val close = ArrayList<View>()
        // single() fails the test unless exactly one view carries this content description.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(close, "Close advertisement", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.single().performClick()
        ad.show(activity, adId)
        // Clicked and rewarded must never be reported here, or the list would not match.
        awaitMain { seen.size == 3 }
        assertEquals(listOf("shown", "dismissed", "failed:AD_NOT_READY"), seen)
    }
}
