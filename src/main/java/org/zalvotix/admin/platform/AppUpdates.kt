package org.zalvotix.admin.platform

/** Self-update capability. The shared UI only ever calls this; the download
 *  and install mechanics live behind the platform's impl. */
interface AppUpdates {
    /**
     * False where the platform cannot self-update; [auto] is then null. A [lastCheck] of 0 means
     * no check has happened yet, so it is not a real time.
     */
    val available: Boolean

    /** Whether to check for updates on start; null while no choice is stored
     *  or where the platform can't act. */
    var auto: Boolean?

    /** Epoch millis of the last update check, or 0 if never. */
    val lastCheck: Long

    /** A (version, notes) the updater can offer right now, or null. */
    fun offer(): Pair<String, String>?

    /** Live check. True when there is an update. */
    fun check(): Boolean

    /** True while the offered version is snoozed (see [later]). False by default. */
    val snoozed: Boolean get() = false

    /** Install the update; [progress] reports the download fraction.
     *  Returns null on success, else an error message. */
    fun install(progress: (Float) -> Unit): String?

    /** Snooze the offered version. */
    fun later()
}
