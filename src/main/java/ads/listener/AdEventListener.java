/*
 * Callback contract for an ad's load, failure, display, click and dismissal events.
 */
package ads.listener;

import com.obderio.cyrelin.AdError;

public interface AdEventListener {
    void onAdLoaded();
    void onAdFailed(AdError error);
    void onAdShown();
    void onAdClicked();
    void onAdDismissed();
}
