package org.zalvotix.admin.health

/**
 * The dashboard's quiet-time view: which alert signatures are held, a formatted hold line, and whether a backup or update is
 * running right now.
 */
class Quiet(
    val held: Set<String>,
    /** Formatted hold line, or null. */
    val line: String?,
    val running: Boolean,
    /** A package update step is running right now. */
    val updating: Boolean = false,
    /** The running update is taking long. */
    val updateLong: Boolean = false,
    /** Version the running update moves to, if known. */
    val updateTo: String? = null,
) {
    /**
     * Nothing held, no hold line, and nothing running or updating.
     */
    companion object { val NONE = Quiet(emptySet(), null, false) }
}
