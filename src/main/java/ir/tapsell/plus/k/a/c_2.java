/*
 * Interstitial adapter for AdColony. A request configures the SDK with the stored app options, the
 * adColonyId read from m.b_2.e().c and the zone id, and then asks for an interstitial. The
 * listener turns a fill into an a_2 response and a no-fill into a k.e.c_2 error. It reports an
 * open through b and a close through a as k.e.d_2 events, and it re-requests the zone when the ad
 * is expiring. A show rejects responses that are not a_2, hold no interstitial or have expired;
 * otherwise it hands show() to i_2.c.
 */
package ir.tapsell.plus.k.a;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import ir.tapsell.plus.i_2;
import ir.tapsell.plus.k.e.h_2;
import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.GeneralAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkShowParams;

public class c_2 extends ir.tapsell.plus.k.e.j.a_2 {

    private final AdColonyAppOptions appOptions;

    public c_2(AdColonyAppOptions appOptions) {
        this.appOptions = appOptions;
    }

    @Override
    public void b(GeneralAdRequestParams adRequestParams, h_2 listener) {
        super.b(adRequestParams, listener);
        ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "requestInterstitialAd() Called.");
        // Configure runs before every request, so the SDK has the app id and this zone when
        // requestInterstitial is called.
        AdColony.configure(adRequestParams.getActivity(), appOptions,
                ir.tapsell.plus.m.b_2.e().c.adColonyId, adRequestParams.getAdNetworkZoneId());
        AdColony.requestInterstitial(adRequestParams.getAdNetworkZoneId(), new AdColonyInterstitialListener() {
            @Override
            public void onClicked(AdColonyInterstitial adColonyInterstitial) {
                super.onClicked(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdClicked");
            }

            @Override
            public void onClosed(AdColonyInterstitial adColonyInterstitial) {
                super.onClosed(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdClosed");
                // Close and open events both carry the zone id captured when the request was made,
                // not the id reported by the ad object.
                c_2.this.a(new ir.tapsell.plus.k.e.d_2(adRequestParams.getAdNetworkZoneId()));
            }

            @Override
            public void onExpiring(AdColonyInterstitial adColonyInterstitial) {
                super.onExpiring(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdExpiring");
                // Requests the same zone again with this same listener, so a new fill arrives
                // through onRequestFilled as a fresh a_2.
                AdColony.requestInterstitial(adColonyInterstitial.getZoneID(), this);
            }

            @Override
            public void onOpened(AdColonyInterstitial adColonyInterstitial) {
                super.onOpened(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdOpened");
                c_2.this.b(new ir.tapsell.plus.k.e.d_2(adRequestParams.getAdNetworkZoneId()));
            }

            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdRequestFilled");
                // Wraps the interstitial with the requested zone id; the show path later gets it
                // back from a_2.d().
                c_2.this.b(new a_2(adColonyInterstitial, adRequestParams.getAdNetworkZoneId()));
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "onInterstitialAdRequestNotFilled");
                // A no-fill becomes an AD_COLONY error whose message is the callback name.
                c_2.this.a(new ir.tapsell.plus.k.e.c_2(adRequestParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "onInterstitialAdRequestNotFilled"));
            }
        });
    }

    @Override
    public void b(AdNetworkShowParams adNetworkShowParams) {
        super.b(adNetworkShowParams);
        ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "showInterstitialAd() Called.");
        // Checks run in order: response type, then a missing interstitial, then expiry. Each
        // failure goes to b as a k.e.c_2 and returns before show().
        if (!(adNetworkShowParams.getAdResponse() instanceof a_2)) {
            final AdNetworkEnum adNetwork = AdNetworkEnum.AD_COLONY;
            ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "The Ad Response Is Not Instance of " + adNetwork.name());
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), adNetwork, "The Ad Response Is Not Instance of " + adNetwork.name()));
            return;
        }
        a_2 adResponse = (a_2) adNetworkShowParams.getAdResponse();
        // For example, an a_2 built with the banner constructor passes the type check, but d() is
        // null, so it fails here.
        if (adResponse.d() == null) {
            ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "The Ad Is Null to Show!");
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Is Null to Show!"));
            return;
        } else if (adResponse.d().isExpired()) {
            ir.tapsell.plus.e_2.a(false, "AdColonyInterstitial", "The Ad is Expired!");
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad is Expired!"));
            return;
        }
        // The lambda calls d() again when it runs instead of keeping the reference that was
        // checked.
        i_2.c(() -> adResponse.d().show());
    }
}
