package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// A server needs the operator when some status line is BAD or LOOK, or when one of its
// chips ranks at most 1 (chipRank <= 1).
fun statusNeedsYou(c: Controller, s: Server): Boolean =
    statusLines(c, s).any { l ->
        l.mark == StatusLine.Mark.BAD || l.mark == StatusLine.Mark.LOOK ||
            l.chips.any { chipRank(it.tint) <= 1 }
    }

/**
 * The data fetch for one server: while the server is online, reachable over SSH and status
 * checks are on, asks the bank for a look once a minute until key facts for the server are known.
 * Restarts when the server id or its reach changes.
 */
@Composable
fun StatusEffects(c: Controller, s: Server) {
    val reach = c.reach[s.id]
    // Keying on reach as well as the id restarts the loop whenever reachability changes, so a
    // server coming online starts asking again.
    LaunchedEffect(s.id, reach) {
        // These conditions are checked once per start, so turning status checks off stops nothing
        // until a key changes.
        if (reach == Reach.ONLINE && c.hasSsh(s) && c.settings.statusChecks) while (c.settings.keyFacts[s.id] == null) {
            c.bank.ensureLook(s)
            // The delay is cancellable, so a restart or leaving composition ends the loop here.
            delay(60_000)
        }
    }
}
