/*
 * Lists every kind of notification the app can send, each with a stable key, an on-screen name and
 * a one-line explanation for the person choosing what to hear about. Alerts.diff tags each Alert
 * it builds with one of these kinds, taking it from a change it sees between two readings of one
 * server.
 */
package org.zalvotix.admin.status

/**
 * One kind of notification. [key] identifies it, [label] is the person-friendly name shown on the
 * screen, [hint] says when it fires.
 */
enum class AlertKind(val key: String, val label: String, val hint: String) {
    OFFLINE("offline", "A server goes offline", "It stopped answering on its SSH port."),
    /**
     * Matches Alerts.diff, which fires this only when the last reading was UNREACHABLE or
     * WAITING_UNLOCK and the current one is ONLINE.
     */
    BACK_ONLINE("online", "A server comes back", "It answers again after being offline or locked."),
    WAITING_UNLOCK("unlock", "A server waits for its disk password", "It restarted and needs you to unlock it."),
    DISK_FULL("disk", "A disk is nearly full", "Any disk reaching 90% full."),
    RESTART_NEEDED("restart", "A server needs a restart", "Updates are waiting for a restart."),
    UNHEALTHY("unhealthy", "A container becomes unhealthy", "Docker reports a container as unhealthy."),
    KEY_LOCKED("keylocked", "Your SSH key is locked", "Status checks can't run until the key is unlocked."),
    /**
     * The figures agree with CpuSample.busy (Busy.PCT is 85, load1 at least cpus) and
     * Busy.WINDOW_MS, where 600_000 ms is 10 minutes.
     */
    BUSY("busy", "A server is busy for a long time", "CPU at 85% or more, or load at or above its cores, for 10 minutes."),
    SERVICE_DOWN("down", "An app or service goes down", "An app, CrowdSec or another key service stopped. Depending on the server's mode it is restarted for you or you get a Restart button."),
    CERT_SOON("cert", "A certificate is about to run out", "A web certificate has 14, 7 or 1 day left."),
    BACKUP_LATE("backuplate", "A backup needs a look", "A backup is late, missing or didn't check out."),
    SECURITY_NEW("securitynew", "A new SSH key or open port appears", "A key that can log in, or a port that listens, that was not there when you last said it was normal."),
    WEEKLY("weekly", "A weekly summary", "One calm message a week, on Monday morning: how the servers did."),
    TASK("task", "A long job on a server", "Restarting, unlocking and other long jobs the app starts: when they start, how they go and when they finish."),
    RENEWAL("renewal", "Something is about to renew or end", "A server, domain or subscription renews or ends within 30 days (and again at 14, 7 and 1).");
}
