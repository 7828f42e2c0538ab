package org.zalvotix.admin.app

import org.zalvotix.admin.status.AlertKind

/**
 * What alerts reach the phone, named by what they do rather than what they
 * are.
 */
enum class NotifyPreset(val label: String, val line: String) {
    EVERYTHING("Everything", "Every alert, good news included"),
    PROBLEMS("Only problems", "Leaves out good news and summaries"),
    NOW("Only what needs me now", "Just what only you can fix"),
    CUSTOM("Custom", "Pick each kind yourself");

    /** The kinds this preset turns on; null for Custom. */
    fun on(): Set<AlertKind>? = when (this) {
        EVERYTHING -> AlertKind.values().toSet()
        // A kind added later is on here and in Everything, but stays off in Now.
        PROBLEMS -> AlertKind.values().toSet() - setOf(
            AlertKind.BACK_ONLINE, AlertKind.WEEKLY, AlertKind.TASK, AlertKind.RENEWAL
        )
        NOW -> setOf(
            AlertKind.OFFLINE, AlertKind.WAITING_UNLOCK, AlertKind.DISK_FULL,
            AlertKind.KEY_LOCKED, AlertKind.SERVICE_DOWN, AlertKind.SECURITY_NEW
        )
        CUSTOM -> null
    }

    /** The keys of the kinds this preset turns off; null for Custom. */
    fun off(): List<String>? =
        on()?.let { kinds -> AlertKind.values().filter { it !in kinds }.map(AlertKind::key) }

    companion object {
        /** The preset a saved notify-off list describes, ignoring unknown keys;
         *  Custom when no fixed preset matches. */
        fun of(notifyOff: List<String>): NotifyPreset {
            // Duplicates and keys no AlertKind has are dropped, so stale saved keys still match a
            // preset.
            val off = notifyOff.toSet().filter { k -> AlertKind.values().any { it.key == k } }.toSet()
            // Custom is left out of this list because its off() is null. An empty list matches
            // Everything.
            return listOf(EVERYTHING, PROBLEMS, NOW).firstOrNull { it.off()!!.toSet() == off } ?: CUSTOM
        }
    }
}
