/*
 * Handles a video dialog that failed to show. It clears the ad's videoDialog, tells CyreLinManager
 * the dialog in dialogRef closed, then reports the error to the ad's listener.
 */
package app.cyrelin.internal

import ads.listener.VideoAdDialog
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.InterstitialAd
import com.obderio.cyrelin.CyreLinManager
import kotlin.jvm.internal.Ref

internal class VideoDialogFailureHandler(
    val ad: InterstitialAd,
    val dialogRef: Ref.ObjectRef<VideoAdDialog>
) {
    fun handleDialogFailure(error: AdError) {
        ad.videoDialog = null
        CyreLinManager.onVideoDialogClosed(dialogRef.element)
        ad.adListener?.onAdFailedToShow(error)
    }
}
