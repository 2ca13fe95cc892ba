/*
 * Passes a successful image load to its popup's onImageLoaded, which ignores it after a release.
 */
package ads.listener

/** What LoadImageCoroutine does once the ad image is in its view: the dialog appears. */
internal class ContentLoadedAction(private val dialog: AdPopupDialog) : () -> Unit {
    override fun invoke() {
        dialog.onImageLoaded()
    }
}
