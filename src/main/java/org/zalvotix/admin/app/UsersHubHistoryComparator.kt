/*
 * Sorts key histories by removed, newest first, by passing b before a to compareValues.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.KeyHistory

/** Newest removal first. */
internal class UsersHubHistoryComparator : Comparator<KeyHistory> {
    override fun compare(a: KeyHistory, b: KeyHistory): Int =
        compareValues(b.removed, a.removed)
}
