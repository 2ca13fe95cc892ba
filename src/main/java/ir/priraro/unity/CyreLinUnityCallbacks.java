package ir.priraro.unity;

import com.obderio.cyrelin.AdError;

/**
 * Unity-side callbacks; CyreLinUnityListener forwards each matching AdListener event to them.
 */
public interface CyreLinUnityCallbacks {
    void onAdShown();
    void onAdDismissed();
    void onAdClicked();
    void onAdFailedToShow(AdError error);
    void onRewarded();
}
