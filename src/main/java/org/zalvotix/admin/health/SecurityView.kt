package org.zalvotix.admin.health

/**
 * The Security pillar as numbers a person can take in, from a [SecurityDoc].
 *
 * Failed logins and CrowdSec's alerts are state, not problems, so they never
 * go past a note. CrowdSec that has stopped, new SSH keys and new ports are
 * marked to look at.
 */
object SecurityView {

    /**
     * At or above this many failed logins the tile becomes a note instead of calm, and it never
     * goes higher than a note.
     */
    const val MANY_FAILED = 200

    fun tiles(d: SecurityDoc): List<GlanceTile> = listOf(
        crowdsec(d),
        failed(d),
        keys(d),
        ports(d),
    )

    /**
     * Not installed is checked first, so only a CrowdSec that is installed and stopped gets LOOK,
     * the same case needsLook counts.
     */
    fun crowdsec(d: SecurityDoc): GlanceTile = when {
        !d.csInstalled -> GlanceTile(
            "crowdsec", "Off", "CrowdSec",
            "Not installed on this server", Tint.NOTE,
        )
        !d.csRunning -> GlanceTile(
            "crowdsec", "Stopped", "CrowdSec",
            "It is not protecting this server right now", Tint.LOOK,
        )
        else -> GlanceTile(
            "crowdsec", d.csDecisions.toString(), "Blocked",
            if (d.csAlerts24h == 1) "1 alert in 24 hours" else "${d.csAlerts24h} alerts in 24 hours",
            Tint.CALM,
        )
    }

    fun failed(d: SecurityDoc): GlanceTile {
        if (!d.failedAvailable) return GlanceTile(
            "failed", "?", "Failed logins",
            // A reason starting "No log" means the log exists but can't be read.
            when {
                d.failedReason?.startsWith("No log") == true -> "The login log can't be read"
                else -> "Needs a server update to be read"
            },
            Tint.NOTE,
        )
        // This runs after the availability check, so "0" here is a real count and not an
        // unreadable log.
        if (d.failedCount == 0) return GlanceTile(
            "failed", "0", "Failed logins", "None in 24 hours", Tint.CALM,
        )
        val ips = d.failedByIp.size
        return GlanceTile(
            "failed", d.failedCount.toString(), "Failed logins",
            if (ips == 1) "From 1 address" else "From $ips addresses",
            // Many failures are a note at most, never a look.
            if (d.failedCount >= MANY_FAILED) Tint.NOTE else Tint.CALM,
        )
    }

    fun keys(d: SecurityDoc): GlanceTile = when {
        // With no saved baseline there is nothing to compare against yet, so an empty list only
        // means watching has begun.
        d.baselineSavedMs == null && d.keysAdded.isEmpty() ->
            GlanceTile(
                "keys", "0", "New SSH keys", "Looking from now on", Tint.CALM,
            )
        d.keysAdded.isEmpty() ->
            GlanceTile(
                "keys", "0", "New SSH keys",
                // Removed keys are reported but stay calm.
                if (d.keysRemoved.isEmpty()) "Same as last accepted"
                else "${d.keysRemoved.size} gone since",
                Tint.CALM,
            )
        else -> GlanceTile(
            "keys", d.keysAdded.size.toString(), "New SSH keys",
            d.keysAdded.joinToString(", ") { it.label },
            Tint.LOOK,
        )
    }

    fun ports(d: SecurityDoc): GlanceTile =
        if (d.portsNew.isEmpty()) GlanceTile(
            "ports", "0", "New ports", "${d.portsTotal} listening, none new", Tint.CALM,
        )
        else GlanceTile(
            "ports", d.portsNew.size.toString(), "New ports",
            d.portsNew.joinToString(", ") { it.label },
            Tint.LOOK,
        )

    /**
     * The headline when something changed: a few words on new keys and new
     * ports. Empty when nothing did.
     */
    fun changeWords(d: SecurityDoc): String {
        val keys = d.keysAdded
        // Duplicate port numbers count once: two entries for port 22 give "New port 22", not "New
        // ports 22 and 22".
        val ports = d.portsNew.map { it.port }.distinct()
        val k = when (keys.size) {
            0 -> null
            // The label is cut to 28 characters so one long key name can't stretch the headline.
            1 -> "New key: ${keys[0].label.take(28)}"
            else -> "${keys.size} new keys"
        }
        val p = when (ports.size) {
            0 -> null
            1 -> "New port ${ports[0]}"
            2 -> "New ports ${ports[0]} and ${ports[1]}"
            else -> "${ports.size} new ports"
        }
        // When both parts are null this joins nothing and returns "", the empty headline.
        return listOfNotNull(k, p).joinToString(" · ")
    }

    /** Something changed, or CrowdSec is installed but not running. */
    fun needsLook(d: SecurityDoc): Boolean = d.changes > 0 || (d.csInstalled && !d.csRunning)
}
