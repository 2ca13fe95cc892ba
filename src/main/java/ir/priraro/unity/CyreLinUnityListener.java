/*
 * Relays the five AdListener events it overrides to one registered CyreLinUnityCallbacks object,
 * and drops each event silently while none is set.
 */
package ir.priraro.unity;

import com.obderio.cyrelin.AdError;
import com.obderio.cyrelin.AdListener;

public final class CyreLinUnityListener extends AdListener {
    private CyreLinUnityCallbacks callbacks;

    /**
     * Replaces any earlier callbacks; passing null stops all forwarding.
     */
    public void setCallbacks(CyreLinUnityCallbacks cb) { this.callbacks = cb; }

    @Override public void onAdShown() { if (callbacks != null) callbacks.onAdShown(); }
    @Override public void onAdDismissed() { if (callbacks != null) callbacks.onAdDismissed(); }
    @Override public void onAdClicked() { if (callbacks != null) callbacks.onAdClicked(); }
    /**
     * The AdError is forwarded unchanged.
     */
    @Override public void onAdFailedToShow(AdError error) {
        if (callbacks != null) callbacks.onAdFailedToShow(error);
    }
    @Override public void onRewarded() { if (callbacks != null) callbacks.onRewarded(); }
}
