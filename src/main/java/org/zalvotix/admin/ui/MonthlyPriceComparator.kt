/*
 * Orders pairs by their plan's monthly price, lowest first, ignoring the pair's first element.
 */
package org.zalvotix.admin.ui

import java.util.Comparator

import org.zalvotix.admin.ovh.Plan

private class MonthlyPriceComparator<T> : Comparator<Pair<T, Plan>> {
    override fun compare(a: Pair<T, Plan>, b: Pair<T, Plan>): Int =
        compareValues(a.second.monthly, b.second.monthly)
}
