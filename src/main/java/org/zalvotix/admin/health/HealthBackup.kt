/*
 * Holds one app's backup status; newestMs parses the newest timestamp with Iso.
 */
package org.zalvotix.admin.health

class HealthBackup(val app: String, val newest: String?, val verify: String?, val schedule: String?) {
    val newestMs: Long? get() = Iso.parse(newest)
}
