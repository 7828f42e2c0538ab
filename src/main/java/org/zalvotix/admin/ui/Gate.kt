package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.status.Fmt

/**
 * What is true about one server right now, worked out here once, so every gated read is answered
 * from the same place.
 */
object Gate {
    /** True while gating is on and the server's facts are not yet confirmed. */
    fun checking(c: Controller, s: Server): Boolean = c.gating && !c.factsConfirmed(s)

    /** The progress line: an update's own line if one is running, else the paused vault, else the count. */
    fun line(c: Controller, s: Server): String {
        // A running update's own line wins over a paused vault, and both win over the count.
        return c.health.doc(s)?.quiet?.takeIf { it.updating }?.line
            ?: if (c.vaultPaused()) c.vaultPausedLine()
            else progress(c, s).let { (done, of) ->
                "Checking ${s.name}… $done of $of · Restart and Shut down wait until it's done"
            }
    }

    /** How many of the five things are known, and out of how many. */
    fun progress(c: Controller, s: Server): Pair<Int, Int> {
        val reached = c.reach[s.id]
        // A missing, CHECKING or UNKNOWN reach all count as not yet known.
        val reachKnown = reached != null && reached != Reach.CHECKING && reached != Reach.UNKNOWN
        // A server without SSH has no route to find, so its route counts as known.
        val routeKnown = !c.hasSsh(s) || c.sshMode[s.id] != null
        // Only LibreVault has to say whether it is set up; any other secrets store counts as known.
        val secretsKnown = (c.p.serverSecrets as? LibreVaultSecrets)?.vaultSetUp != null ||
            c.p.serverSecrets !is LibreVaultSecrets
        // Facts also count as read when the server is unreachable or has no SSH, since neither
        // will ever yield a doc.
        val factsRead = c.health.docs[s.id] != null || reached == Reach.UNREACHABLE || !c.hasSsh(s)
        val known = listOf(reachKnown, routeKnown, secretsKnown, factsRead, c.factsConfirmed(s))
        // The total is always 5, one per entry above, so done never exceeds it.
        return known.count { it } to 5
    }

    /** The one line under a page that has the glass, once there is something to say. */
    fun cantReach(c: Controller, s: Server): String? =
        if (c.gating && c.reach[s.id] == Reach.UNREACHABLE && c.factsConfirmed(s))
            "Can't reach ${s.name}" else null

    /** The SSH note about why, when there is a non-blank one. */
    fun cantReachWhy(c: Controller, s: Server): String? =
        c.sshNote[s.id]?.takeIf { it.isNotBlank() }

    /** How long ago the server last answered well, if it ever did. */
    fun age(c: Controller, s: Server): String? =
        c.lastGoodAt[s.id]?.let { "from ${Fmt.ago(it, c.p.now.invoke())}" }
}
