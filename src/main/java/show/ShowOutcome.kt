/*
 * An enum, so a show decision is always exactly one of these three values.
 */
package show

/** What show() decides for a requested adId. */
internal enum class ShowOutcome {
    SHOW, AD_NOT_READY, AD_EXPIRED
}
