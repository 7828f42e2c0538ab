package org.zalvotix.admin.oneapp

/**
 * Orders notices newest first by their ISO timestamp.
 */
class NoticeItemAtIsoDescComparator : kotlin.Comparator<NoticeItem> {
    /**
     * Arguments swapped for newest first; strings compare by character, not parsed time.
     */
    override fun compare(a: NoticeItem, b: NoticeItem): Int =
        kotlin.comparisons.compareValues(b.atIso, a.atIso)
}
