package org.zalvotix.admin.health

/**
 * ok and alerts are separate: a source can be ok and still have alerts, and BsDoc.needAttention
 * lists it either way. Paused, running and queued are independent flags.
 */
class BsSource(
    val name: String,
    val state: String,
    val ok: Boolean,
    val lastBackupMs: Long?,   // null = nothing confirmed yet
    val ageHours: Double?,
    val sizeBytes: Long?,
    val quota: BsQuota?,
    val scheduleEnabled: Boolean,
    val scheduleTime: String?,
    val nextMs: Long?,
    val paused: Boolean,
    val running: Boolean,
    val queued: Boolean,
    val drill: BsDrill?,
    val drillRunning: Boolean,
    val drillRequested: Boolean,
    val address: String?,
    val lpVersion: String?,
    val note: String?,
    val pendingApproval: Boolean,
    val alerts: List<BsAlert>,
    /** Which of this device's servers the entry is about — null = the
     *  one legacy server. */
    val serverId: String? = null,
    /** Set when the doc says this server moved to another address; the
     *  value is that address. */
    val movedTo: String? = null,
)
