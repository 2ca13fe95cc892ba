/*
 * Standard-banner adapter for AdColony. A request maps the Tapsell banner type to an
 * AdColonyAdSize through s.a_2.a, inside a task given to i_2.c. With a size, it configures the SDK
 * and requests an ad view; without one, it fails at once with a k.e.c_2 error. A show checks that
 * the response holds a banner view and adds it to an empty container, then reports success through
 * b and a(true). The destroy path calls destroy on the banner view of an a_2 response.
 */
package ir.tapsell.plus.k.a;

import android.view.ViewGroup;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyZone;

import ir.tapsell.plus.i_2;
import ir.tapsell.plus.k.e.g_2;
import ir.tapsell.plus.k.e.h_2;
import ir.tapsell.plus.model.AdNetworkEnum;
import ir.tapsell.plus.model.request.StandardBannerAdRequestParams;
import ir.tapsell.plus.model.show.AdNetworkStandardShowParams;

public class e_2 extends ir.tapsell.plus.k.e.l.a_2 {

    private final AdColonyAppOptions appOptions;

    public e_2(AdColonyAppOptions appOptions) {
        this.appOptions = appOptions;
    }

    /**
     * Runs the superclass handling first; a response that is not an a_2 is left alone after that.
     */
    @Override
    public void a(g_2 response, ViewGroup container) {
        super.a(response, container);
        if (!(response instanceof a_2)) return;
        a_2 adResponse = (a_2) response;
        // Only the banner view is destroyed; the interstitial field of the response is not
        // touched.
        adResponse.c().destroy();
    }

    @Override
    public void a(StandardBannerAdRequestParams adRequestParams, h_2 listener) {
        super.a(adRequestParams, listener);
        i_2.c(() -> {
            // A null size skips both configure and the request, and the else branch fails the
            // request.
            final AdColonyAdSize adSize = ir.tapsell.plus.s.a_2.a(adRequestParams.getTapsellPlusBannerType());
            if (adSize != null) {
                AdColony.configure(adRequestParams.getActivity(), appOptions,
                        ir.tapsell.plus.m.b_2.e().c.adColonyId, adRequestParams.getAdNetworkZoneId());
                // A fill is wrapped with the requested zone id; a no-fill fails the request.
                AdColony.requestAdView(adRequestParams.getAdNetworkZoneId(), new AdColonyAdViewListener() {
                    @Override
                    public void onRequestFilled(AdColonyAdView ad) {
                        ir.tapsell.plus.e_2.a(false, "AdColonyStandardBanner", "onRequestFilled");
                        e_2.this.b(new a_2(ad, adRequestParams.getAdNetworkZoneId()));
                    }

                    @Override
                    public void onRequestNotFilled(AdColonyZone zone) {
                        super.onRequestNotFilled(zone);
                        ir.tapsell.plus.e_2.a(false, "AdColonyStandardBanner", "onRequestNotFilled");
                        e_2.this.a(new ir.tapsell.plus.k.e.c_2(adRequestParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "onRequestNotFilled"));
                    }
                }, adSize);
            } else {
                ir.tapsell.plus.e_2.a("AdColonyStandardBanner", "This Banner Size is not Valid for AdColony!");
                // This failure goes through a, the same path as a no-fill, carrying the zone id
                // and the size message.
                a(new ir.tapsell.plus.k.e.c_2(adRequestParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "This Banner Size is not Valid for AdColony!"));
            }
        });
    }

    @Override
    public void a(AdNetworkStandardShowParams adNetworkShowParams) {
        super.a(adNetworkShowParams);
        ir.tapsell.plus.e_2.a(false, "AdColonyStandardBanner", "showStandardBannerAd() Called.");
        // A response of the wrong type fails through b before any container is touched.
        if (!(adNetworkShowParams.getAdResponse() instanceof a_2)) {
            final AdNetworkEnum adNetwork = AdNetworkEnum.AD_COLONY;
            ir.tapsell.plus.e_2.a(false, "AdColonyStandardBanner", "The Ad Response Is Not Instance of " + adNetwork.name());
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), adNetwork,
                    "The Ad Response Is Not Instance of " + adNetwork.name()));
            return;
        }
        a_2 adResponse = (a_2) adNetworkShowParams.getAdResponse();
        // Only a missing view is checked; unlike the full-screen adapters, there is no expiry
        // test.
        if (adResponse.c() == null) {
            ir.tapsell.plus.e_2.a(false, "AdColonyStandardBanner", "The Ad Is Null to Show!");
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY,
                    "The Ad Is Null to Show!"));
            return;
        }
        i_2.c(() -> {
            // The container must be empty. If it already has a child, nothing is added and an
            // error goes to b, so a second show into the same container fails.
            if (adNetworkShowParams.getAdContainer().getChildCount() == 0) {
                adNetworkShowParams.getAdContainer().addView(adResponse.c());
                // Success is reported only after addView, and a(true) follows it.
                b(new ir.tapsell.plus.k.e.d_2(adNetworkShowParams.getAdNetworkZoneId()));
                a(true);
            } else
                b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "adContainer should not have child!"));
        });
    }
}
