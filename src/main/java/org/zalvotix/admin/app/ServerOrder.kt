package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Server order as one thing both panes move over. */
object ServerOrder {

    /**
     * Moves [id] to position [to] among the [visible] rows and returns the reordered list.
     */
    fun move(all: List<Server>, visible: List<String>, id: String, to: Int): List<Server> {
        // Only the visible rows move. What is filtered off stays where it is.
        if (id !in visible) return all
        val order = visible.filter { it != id }.toMutableList().apply {
            // The target is clamped, so an index past the end appends and a negative one goes
            // first.
            add(to.coerceIn(0, size), id)
        }
        var at = 0
        // Every visible id must exist in all, or getValue throws.
        val byId = all.associateBy { it.id }
        return all.map {
            // Visible slots are refilled in the new order while hidden rows keep theirs: A,x,B,C
            // with visible A,B,C, moving C to 0, gives C,x,A,B.
            if (it.id !in visible) it else byId.getValue(order[at++])
        }
    }

    // --- Reorder: where the dragged row would land ----------------------------------------------

    /**
     * The index the row at [from] lands on when dragged by [dy]: the number of other rows whose
     * centre lies above the dragged row's moved centre.
     */
    fun targetIndex(heights: List<Int>, gap: Float, from: Int, dy: Float): Int {
        // An out-of-range row stays where it is.
        if (from !in heights.indices) return from
        val mids = ArrayList<Float>(heights.size)
        var top = 0f
        heights.forEach { h ->
            mids += top + h / 2f
            // Rows stack from 0 with gap between them: heights 40,60 and gap 8 give centres 20 and
            // 78.
            top += h + gap
        }
        val line = mids[from] + dy
        var to = 0
        heights.indices.forEach { i -> if (i != from && mids[i] < line) to++ }
        return to
    }

    /**
     * How far index [i] is carried by a row moving [from] -> [to].
     */
    fun shift(heights: List<Int>, gap: Float, from: Int, to: Int, i: Int): Float {
        if (i == from || from !in heights.indices) return 0f
        val step = heights[from] + gap
        return when {
            // Rows between the old and new slot make room by the dragged row's height plus gap: up
            // when it moves down, down when it moves up.
            from < to && i in (from + 1)..to -> -step
            from > to && i in to until from -> step
            else -> 0f
        }
    }
}
