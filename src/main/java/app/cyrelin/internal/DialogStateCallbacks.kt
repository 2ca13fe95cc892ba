/*
 * Listener that keeps the manager's saved dialog state in step with dialog events: failure and
 * dismissal clear the saved state, host activity class and active dialog, while being shown and
 * loaded update flags on the saved state.
 */
package app.cyrelin.internal

import ads.dialog.AdDialogState
import ads.listener.AdEventListener
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.CyreLinManager

/**
 * Observer that updates the persisted dialog state when the underlying
 * dialog reports a lifecycle event.
 */
internal class DialogStateCallbacks(
    private val savedState: AdDialogState
) : AdEventListener {

    override fun onAdFailed(error: AdError) {
        CyreLinManager.savedDialogState = null
        CyreLinManager.dialogActivityClass = null
        CyreLinManager.activeDialog = null
    }

    override fun onAdDismissed() {
        CyreLinManager.savedDialogState = null
        CyreLinManager.dialogActivityClass = null
        CyreLinManager.activeDialog = null
    }

    override fun onAdShown() {
        CyreLinManager.savedDialogState = savedState.copy(wasShowing = false)
    }

    override fun onAdLoaded() {
        // If no state is saved, it stays null and nothing is marked.
        CyreLinManager.savedDialogState = CyreLinManager.savedDialogState?.copy(impressionSent = true)
    }

    override fun onAdClicked() = Unit
}
