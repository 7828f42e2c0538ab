package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Where a walkthrough is. "At the end" is one index, [count]. Everything on the screen,
 * the marks, the numbers, the folded steps and the heading, comes from this one index.
 */
internal class GuideModel(val count: Int, start: Int = 0) {

    /**
     * Clamped to 0..count, where count itself means finished; for example, start 7 with count 3
     * gives 3.
     */
    var index by mutableStateOf(start.coerceIn(0, count))
        private set

    val finished get() = index >= count

    /** The step being worked, never running past the last. */
    val number get() = (index + 1).coerceAtMost(count)

    /**
     * Once finished, every step is marked DONE.
     */
    fun marks(): List<StepMark> = (0 until count).map {
        if (finished || it < index) StepMark.DONE
        else if (it == index) StepMark.CURRENT else StepMark.TODO
    }

    /** The steps already out of the way, folded away as they are finished. */
    fun folded(): List<Int> = (0 until minOf(index, count)).toList()

    /**
     * For example, count 3 and index 1 gives "Step 2 of 3".
     */
    fun title() = if (finished) "All done" else "Step $number of $count"

    /** Move on. False at the end, so calling it again is harmless. */
    fun next(): Boolean {
        // This guard keeps index from ever passing count.
        if (finished) return false
        index++
        return true
    }

    /** Move on only if the walkthrough is still on [step]. */
    fun advanceFrom(step: Int): Boolean = if (!finished && index == step) next() else false

    /** Go back to a step that is already behind. */
    fun change(step: Int): Boolean =
        if (step in 0 until index) { index = step; true } else false

    /** Continue from [step], but never behind the current index. */
    fun resumeAt(step: Int) {
        // Moves only forward and is capped at count; resumeAt(5) with count 3 leaves index 3,
        // finished.
        if (step > index) index = step.coerceAtMost(count)
    }

    /** The walkthrough is over and everything is folded away. */
    fun finish() {
        index = count
    }
}
