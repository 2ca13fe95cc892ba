/*
 * Holds an ad dialog's image, click, timing, store and tracking values as one immutable record.
 */
package ads.dialog

data class AdDialogState(
    val imageUrl: String,
    val clickUrl: String?,
    val ttlMs: Long,
    val fetchTime: Long,
    val wasShowing: Boolean,
    val impressionSent: Boolean,
    val stores: List<String>,
    val packageName: String?,
    val trackerClickUrl: String?
)
