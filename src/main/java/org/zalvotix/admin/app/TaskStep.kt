package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TaskStep(label: String) {
    var label by mutableStateOf(label)
    var state by mutableStateOf(JobStep.PENDING)
    var startedAt by mutableStateOf(0L)
    var endedAt by mutableStateOf(0L)

    /** How long it took, or null if not yet started. [now] lets a live step keep counting. */
    fun took(now: Long = endedAt): String? {
        if (startedAt == 0L) return null
        // An ACTIVE step counts up to now; any other state uses endedAt.
        val end = if (state == JobStep.ACTIVE) now else endedAt
        // Clamping to startedAt keeps the figure from going negative if the end time is earlier.
        // For example, 125 s reads "2 min 5 s".
        val s = (end.coerceAtLeast(startedAt) - startedAt) / 1000
        return if (s < 60) "$s s" else "${s / 60} min ${s % 60} s"
    }
}
