/*
 * Passes a failed image load to its popup's onImageFailed, which ignores it after a release.
 */
package ads.listener

/** What LoadImageCoroutine does when the ad image can't be loaded: the dialog fails to show. */
internal class ImageErrorAction(private val dialog: AdPopupDialog) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        dialog.onImageFailed(error)
    }
}
