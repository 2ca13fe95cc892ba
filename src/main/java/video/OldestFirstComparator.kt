/*
 * ImageCache uses this order to decide which cached images are deleted first when the disk cache
 * exceeds its cap.
 */
package video

import java.io.File

/** Orders cache files by last modification, oldest first; ties by name so the order is stable. */
internal class OldestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValuesBy(a, b, { it.lastModified() }, { it.name })
}
