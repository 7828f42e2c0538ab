package org.zalvotix.admin.app

/**
 * A standby: a data app on a host, plus its backup check row.
 */
class StandbyInfo(
    /** The pair key ([StandbyKey]): `host`, or `host~app`. */
    val key: String,
    val host: String,
    val hostName: String,
    /** The app id the standby serves. */
    val app: String,
    /** Sort position among the standbys. */
    val order: Int,
    /** The backup check row, or null if there is none. */
    val row: VcCopyRow?,
) {
    val appLabel: String get() = Standbys.appLabel(app)

    /** Whether the backup check reports ok; false without a check row. */
    val ok: Boolean get() = row?.ok ?: false

    enum class Mark { GREEN, AMBER, RED }

    val mark: Mark get() {
        // No check row marks AMBER, while `ok` is false in the same case.
        val r = row ?: return Mark.AMBER          // no check row
        return when {
            // The red states win over `late`, so a late failing row is still RED.
            r.state == "failing" || r.state == "older-refused" || r.state == "version-skew" -> Mark.RED
            r.state == "stale" || r.late -> Mark.AMBER
            else -> Mark.GREEN
        }
    }
}
