/*
 * Orders manual blocks newest first by when they were created.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.health.ManualBlock

/** Newest first, by [ManualBlock.createdAt]. */
class MineForComparator<T> : Comparator<ManualBlock> {
    /**
     * Comparing b before a reverses ascending order, so later createdAt comes first.
     */
    override fun compare(a: ManualBlock, b: ManualBlock) = compareValues(b.createdAt, a.createdAt)
}
