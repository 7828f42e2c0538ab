package org.zalvotix.admin.ui

/** Where each block goes: its slot in the order, and its column (0 or 1). */
internal class DashPlan(val order: List<String>, val cols: Map<String, Int>) {
    fun column(col: Int) = order.filter { (cols[it] ?: 0) == col }

    /** {@code key} swapped {@code delta} slots along its peers (its column when wide, else the whole order). */
    fun step(key: String, delta: Int, wide: Boolean): DashPlan {
        // When wide, the swap partner is the column neighbour, which may sit several slots away in
        // order.
        val peers = if (wide) column(cols[key] ?: 0) else order
        val target = peers.indexOf(key) + delta
        val mate = peers.getOrNull(target)
        // Stepping past either end returns this plan unchanged.
        if (mate == null || target < 0) return this
        val o = order.toMutableList()
        val a = o.indexOf(key); val b = o.indexOf(mate)
        o[a] = mate; o[b] = key
        return DashPlan(o, cols)
    }

    /** {@code key} dropped onto {@code target} (after it when {@code after}); when wide it takes the target's column. */
    fun moveOnto(key: String, target: String, after: Boolean, wide: Boolean): DashPlan {
        if (key == target) return this
        // The key is removed first, so target's index is taken from the shortened list.
        val o = order.toMutableList(); o.remove(key)
        o.add(o.indexOf(target) + if (after) 1 else 0, key)
        // Narrow drops keep every column as it was.
        val next = if (wide) cols + (key to (cols[target] ?: 0)) else cols
        return DashPlan(o, next)
    }

    /** {@code key} moved to the other column. */
    fun otherColumn(key: String): DashPlan =
        DashPlan(order, cols + (key to (1 - (cols[key] ?: 0))))
}
