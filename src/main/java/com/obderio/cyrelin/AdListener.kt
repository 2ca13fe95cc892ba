package com.obderio.cyrelin

/**
 * Abstract class to listen to life-cycle events of an ad.
 */
abstract class AdListener {
    /**
     * Every callback defaults to a no-op, so subclasses override only what they need.
     */
    open fun onAdShown() {}
    open fun onAdFailedToShow(error: AdError) {}
    open fun onAdClicked() {}
    open fun onAdDismissed() {}
    open fun onRewarded() {}
}
