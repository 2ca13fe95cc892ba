/*
 * Rewarded-video adapter for AdColony, built on the interstitial API. A request configures the SDK
 * with the stored options, the adColonyId and the zone id, then hands the requestInterstitial call
 * to i_2.c. The listener reports a fill as an a_2 and a no-fill as a k.e.c_2 error. It reports an
 * open through b and a close through a as k.e.d_2 events, and it re-requests the zone on expiry. A
 * show applies the type, null and expiry checks in that order, installs a reward listener, and
 * then hands show() to i_2.c.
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

public class d_2 extends ir.tapsell.plus.k.e.k.a_2 {

    private final AdColonyAppOptions appOptions;

    public d_2(AdColonyAppOptions appOptions) {
        this.appOptions = appOptions;
    }

    @Override
    public void b(GeneralAdRequestParams adRequestParams, h_2 listener) {
        super.b(adRequestParams, listener);
        ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "requestRewardedVideoAd() Called.");
        AdColony.configure(adRequestParams.getActivity(), appOptions,
                ir.tapsell.plus.m.b_2.e().c.adColonyId, adRequestParams.getAdNetworkZoneId());
        // Unlike the direct request call in c_2, the request here is wrapped in a task given to
        // i_2.c.
        i_2.c(() -> AdColony.requestInterstitial(adRequestParams.getAdNetworkZoneId(), new AdColonyInterstitialListener() {
            @Override
            public void onClicked(AdColonyInterstitial adColonyInterstitial) {
                super.onClicked(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdClicked");
            }

            @Override
            public void onClosed(AdColonyInterstitial adColonyInterstitial) {
                super.onClosed(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdClosed");
                // Open and close events use the zone id reported by the ad object, while fill and
                // no-fill results use the zone id that was requested.
                d_2.this.a(new ir.tapsell.plus.k.e.d_2(adColonyInterstitial.getZoneID()));
            }

            @Override
            public void onExpiring(AdColonyInterstitial adColonyInterstitial) {
                super.onExpiring(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdExpiring");
                // Re-requests the ad's own zone with this listener, so the replacement fill goes
                // through onRequestFilled again.
                AdColony.requestInterstitial(adColonyInterstitial.getZoneID(), this);
            }

            @Override
            public void onOpened(AdColonyInterstitial adColonyInterstitial) {
                super.onOpened(adColonyInterstitial);
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdOpened Called!");
                d_2.this.b(new ir.tapsell.plus.k.e.d_2(adColonyInterstitial.getZoneID()));
            }

            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdRequestFilled");
                // Wraps the ad with the requested zone id so that the show path can read it back
                // from a_2.d().
                d_2.this.b(new a_2(adColonyInterstitial, adRequestParams.getAdNetworkZoneId()));
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewardedVideoAdRequestNotFilled");
                // A no-fill is reported through a, and its message is the callback name.
                d_2.this.a(new ir.tapsell.plus.k.e.c_2(adRequestParams.getAdNetworkZoneId(),
                        AdNetworkEnum.AD_COLONY, "onRewardedVideoAdRequestNotFilled"));
            }
        }));
    }

    @Override
    public void b(AdNetworkShowParams adNetworkShowParams) {
        super.b(adNetworkShowParams);
        ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "showRewardedVideoAd() Called.");
        // Each failed check sends a k.e.c_2 error through b and returns, so neither the reward
        // listener nor show() is reached.
        if (!(adNetworkShowParams.getAdResponse() instanceof a_2)) {
            final AdNetworkEnum adNetwork = AdNetworkEnum.AD_COLONY;
            ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "The Ad Response Is Not Instance of " + adNetwork.name());
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), adNetwork, "The Ad Response Is Not Instance of " + adNetwork.name()));
            return;
        }
        a_2 adResponse = (a_2) adNetworkShowParams.getAdResponse();
        if (adResponse.d() == null) {
            ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "The Ad Is Null to Show!");
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad Is Null to Show!"));
            return;
        } else if (adResponse.d().isExpired()) {
            ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "The Ad is Expired!");
            b(new ir.tapsell.plus.k.e.c_2(adNetworkShowParams.getAdNetworkZoneId(), AdNetworkEnum.AD_COLONY, "The Ad is Expired!"));
            return;
        }
        // The reward listener is set on the AdColony class as a whole, before show() is handed
        // off. A later show therefore replaces it, and it is already in place when this ad reports
        // a reward.
        AdColony.setRewardListener(adColonyReward -> {
            ir.tapsell.plus.e_2.a(false, "AdColonyRewardedVideo", "onRewarded");
            // Only a successful reward is forwarded through d with the zone id; an unsuccessful
            // one is dropped after the log call.
            if (adColonyReward.success()) {
                d(new ir.tapsell.plus.k.e.d_2(adNetworkShowParams.getAdNetworkZoneId()));
            }
        });
        i_2.c(() -> adResponse.d().show());
    }
}
