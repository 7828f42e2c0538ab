package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Settings

/**
 * The dashboard's vocabulary: mode names, the default order + columns, and the
 * pure planning over them (sanitise a stored order, settle where every
 * applicable block sits, rebuild the full order after a reshape). No Compose,
 * no state - the composable just renders what {@link plan} hands back.
 */
internal object Dash {
    const val CHIPS = "chips"
    const val BLOCKS = "blocks"

    // Apps, details and backups sit in the left column; resources / security / links fill the right.
    val DEFAULT_ORDER = listOf("apps", "details", "resources", "security", "backups", "links")
    val DEFAULT_COL = mapOf(
        "apps" to 0, "details" to 0, "backups" to 0,
        "resources" to 1, "security" to 1, "links" to 1,
    )

    /**
     * A full, duplicate-free order - the stored sequence kept (only known blocks)
     * and the blocks never seen appended - each block exactly once.
     */
    fun fullOrder(stored: List<String>): List<String> {
        // Duplicates keep their first position, and keys no longer in DEFAULT_ORDER are dropped.
        val kept = stored.distinct().filter { it in DEFAULT_ORDER }
        val added = DEFAULT_ORDER.filter { it !in stored }
        return kept + added
    }

    /**
     * Settle a layout: order the applicable blocks by the stored (full) order -
     * with unseen ones appended - and where each block's column is: the stored one,
     * else the default, else 0.
     */
    fun plan(applicable: List<String>, st: Settings): DashPlan {
        // Applicable blocks unknown to DEFAULT_ORDER go last, in the order applicable lists them.
        val order = fullOrder(st.dashOrder).filter { it in applicable } +
            applicable.filter { it !in fullOrder(st.dashOrder) }
        val cols = order.associateWith { st.dashCols[it] ?: DEFAULT_COL[it] ?: 0 }
        return DashPlan(order, cols)
    }

    /**
     * After moving only among {@code newOrder}'s blocks, rebuild the FULL stored order: slot
     * i of the new arrangement lands in the full order's i-th slot holding one of those blocks,
     * so blocks outside the list keep their place.
     */
    fun merge(stored: List<String>, newOrder: List<String>): List<String> {
        val full = fullOrder(stored).toMutableList()
        // newOrder must name each of its blocks once, all from the full order, or newOrder[i] can
        // run past its end. For example, newOrder [security, apps] fills slots 0 and 3, giving
        // [security, details, resources, apps, backups, links].
        val slots = full.indices.filter { full[it] in newOrder }
        slots.forEachIndexed { i, slot -> full[slot] = newOrder[i] }
        return full
    }
}
