/*
 * Holds one AdColony result for a zone: either a banner view or an interstitial, depending on
 * which constructor ran, while the other field stays null.
 */
package ir.tapsell.plus.k.a;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyInterstitial;

import ir.tapsell.plus.k.e.g_2;

public class a_2 extends g_2 {

    private AdColonyAdView bannerAdView;
    private AdColonyInterstitial interstitialAd;

    /**
     * The zone id goes to the g_2 superclass; only the banner field is set here.
     */
    protected a_2(AdColonyAdView bannerAdView, final String zoneId) {
        super(zoneId);
        this.bannerAdView = bannerAdView;
    }

    protected a_2(AdColonyInterstitial interstitialAd, final String zoneId) {
        super(zoneId);
        this.interstitialAd = interstitialAd;
    }

    protected AdColonyAdView c() {
        return bannerAdView;
    }

    /**
     * Returns null when this response was built from a banner view.
     */
    protected AdColonyInterstitial d() {
        return interstitialAd;
    }
}
