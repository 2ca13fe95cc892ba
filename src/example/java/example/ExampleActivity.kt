/*
 * Runs the whole host-app path through the ad SDK, with a bare TextView as its screen. The
 * placement and app id come from system properties, so a launcher can choose them without a
 * rebuild. Everything after initialize runs inside its callback, so no ad is requested unless the
 * SDK reports success. show is called only from the Success branch of the load result, with the
 * adId that result carries.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.obderio.cyrelin.AdConfig
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.AdListener
import com.obderio.cyrelin.AdLoadCallback
import com.obderio.cyrelin.AdLoadResult
import com.obderio.cyrelin.CyreLinManager

/**
 * The host app's part: initialize the SDK with the app id, get an InterstitialAd for the
 * placement, request an ad, show the adId it returns, and print the result and each ad event.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val label = TextView(this)
        setContentView(label)
        // Each default applies when its property is unset; main in ExampleMain sets
        // example.placement from its first argument.
        val placement = System.getProperty("example.placement", "image_interstitial")
        val appId = System.getProperty("example.appId", "demo-app")
        CyreLinManager.initialize(application, AdConfig(appId)) { ok ->
            println("initialize: $ok")
            if (!ok) return@initialize
            val ad = CyreLinManager.getInterstitialAd(placement)
            ad.setAdListener(object : AdListener() {
                override fun onAdShown() = println("AdListener: onAdShown")
                override fun onAdFailedToShow(error: AdError) = println("AdListener: onAdFailedToShow $error")
                override fun onAdClicked() = println("AdListener: onAdClicked")
                override fun onAdDismissed() = println("AdListener: onAdDismissed")
                override fun onRewarded() = println("AdListener: onRewarded")
            })
            ad.requestAd(this, object : AdLoadCallback {
                override fun onResult(result: AdLoadResult) {
                    println("load result: $result")
                    if (result is AdLoadResult.Success) {
                        label.text = "Ad ${result.adId}"
                        // this@ExampleActivity is needed here because a plain this inside the
                        // callback object is the AdLoadCallback, not the activity.
                        ad.show(this@ExampleActivity, result.adId)
                    }
                }
            })
        }
    }
}
