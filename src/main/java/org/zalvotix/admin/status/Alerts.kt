/*
 * Turns two readings of one server in a row into alerts by comparing the earlier snapshot with the
 * current one. Each rule fires only on the step into a state, so a condition that holds across
 * several readings alerts once. The reach, SSH and busy rules always run; the disk, restart and
 * container rules need both readings to carry a status.
 */
package org.zalvotix.admin.status

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach

object Alerts {
    fun diff(name: String, prev: Snap?, cur: Snap): List<Alert> {
        if (prev == null) return emptyList()   // first look sets the baseline, so we do not alert on opening
        val out = ArrayList<Alert>()
        if ((prev.reach == Reach.ONLINE || prev.reach == Reach.WAITING_UNLOCK) && cur.reach == Reach.UNREACHABLE)
            out.add(Alert(AlertKind.OFFLINE, "$name is offline", "It stopped answering."))
        if ((prev.reach == Reach.UNREACHABLE || prev.reach == Reach.WAITING_UNLOCK) && cur.reach == Reach.ONLINE)
            out.add(Alert(AlertKind.BACK_ONLINE, "$name is back online", "It is answering again."))
        // Leaving out UNKNOWN means UNKNOWN to WAITING_UNLOCK stays silent, while ONLINE to
        // WAITING_UNLOCK raises one alert.
        if (prev.reach != Reach.WAITING_UNLOCK && prev.reach != Reach.UNKNOWN && cur.reach == Reach.WAITING_UNLOCK)
            out.add(Alert(AlertKind.WAITING_UNLOCK, "$name is waiting to be unlocked", "Open ${Brand.name} to unlock it."))
        if (prev.ssh != SshMode.KEY_LOCKED && cur.ssh == SshMode.KEY_LOCKED)
            out.add(Alert(AlertKind.KEY_LOCKED, "Your SSH key is locked", "${Brand.name} can't check $name until you unlock it."))
        if (!prev.busyFor10Min && cur.busyFor10Min)
            out.add(Alert(AlertKind.BUSY, "$name has been busy for 10 minutes",
                cur.busyBy?.let { "The busiest is $it." } ?: "Its CPU has been working flat out."))
        val a = prev.status; val b = cur.status
        if (a != null && b != null) {
            val worst = b.worstDisk
            // Also needs worstDisk, so a full flag with no worst disk gives no alert.
            if (!a.diskFull && b.diskFull && worst != null)
                out.add(Alert(AlertKind.DISK_FULL, "$name: disk ${worst.pct}% full", "${worst.mount} is nearly full."))
            if (!a.restartNeeded && b.restartNeeded)
                out.add(Alert(AlertKind.RESTART_NEEDED, "$name needs a restart", "Updates are waiting for it."))
            // Compares counts, not a flag: going from 1 to 3 unhealthy alerts with "3 containers",
            // going from 3 to 2 stays silent.
            if (b.unhealthy > a.unhealthy)
                out.add(Alert(AlertKind.UNHEALTHY, "$name: " + (if (b.unhealthy == 1) "a container is unhealthy" else "${b.unhealthy} containers are unhealthy"), "Docker reports a failing health check."))
        }
        return out
    }
}
