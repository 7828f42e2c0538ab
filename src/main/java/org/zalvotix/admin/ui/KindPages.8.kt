package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MailRelayHub
import org.zalvotix.admin.model.Server

/** The per-kind setup page - called from the finish page, it walks the new server through its part
 *  of the chosen arrangement and shows live progress. Count servers get a picker first (they may
 *  join an existing cluster); the rest set up straight away. Every action here reuses the standalone
 *  engine, so a kind behaves identically to its own page on an existing server.
 *
 *  All of these are scoped to [parent] - a sub-flow launched from the wizard's finish page. [finishKind]
 *  is then called to drop the wizard entirely and reveal the new server's home page. */
@Composable
fun KindPageScreen(kind: String, parent: WizardPage, c: Controller) {
    // Any parent other than ServerStart shows the count main page with a no-op navigation
    // callback.
    when (parent) {
        is WizardPage.ServerStart -> when (kind) {
            KIND_COUNT -> CountServerPage(c)
            KIND_VERIFY -> VerifyServerPage(c)
            KIND_CLUSTER -> ClusterJoinPage(c)
            KIND_BACKUP -> BackupPairPage(c)
            KIND_BLOG -> BlogPairPage(c)
            KIND_MAIL_SERVER -> MailConfirmPage(c, "sets up webmail here", KIND_MAIL_SERVER)
            else -> MailPairPage(c)
        }
        else -> CountMainPageScreen(c, to = {})
    }
}

/** Hand-off from a wizard hole-filling kind back to the shared execution screen. Pushing this kind's
 *  own page makes it the top, driving page, so a kind reused elsewhere behaves identically. */
@Composable
internal fun KindHandoff(kind: String, c: Controller) {
    // Draft and status are reset before the push so the pushed kind page does not inherit the
    // previous kind's target, rows or status.
    c.installer.setDraft("target", "")
    c.installer.setDraft("rows", null)
    c.installer.setStatus(Unit)
    c.installer.push(WizardPage.ServerStart(kind))
}

// ---- The mail relay: two servers get paired ---------------------------------------------------
// The home server's DNS records to point at the relay are listed on its Domains page afterwards,
// and the relay's reverse DNS is set at the hosting company; neither is done here.

/** Pairs the relay to the home server. Each step lands on its own row of the hub's steps, which
 *  the page shows as progress; "Try again" runs this once more. */
private fun mailPairGo(relay: Server?, home: Server?, c: Controller, hub: MailRelayHub) {
    // Re-entry guard: "Try again" or a re-run effect while steps are still executing returns here,
    // so only one run is ever in flight.
    if (hub.running) return
    hub.running = true
    hub.failed = false
    hub.message = ""
    hub.steps = LocalScanner.relaySteps()
    c.servers = persist.servers
    persist.save()
    c.scope.launch {
        // The callback replaces hub.steps on each update, which is how the page's progress rows
        // change while the run goes on.
        val (ok, msg) = LocalScanner.execSteps("mail_relay", steps = { hub.steps = it })
        hub.failed = !ok
        hub.message = msg
        // running is cleared only after ok and msg are stored, so the page never shows a finished
        // run with a stale message.
        hub.running = false
        c.servers = persist.servers
        persist.save()
    }
}

@Composable
fun MailPairPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    // When the draft has no usable target id, the relay falls back to kindServer(c).
    val relay = (installer.draft["target"] as String?)?.let { id -> c.servers.find { it.id == id } } ?: kindServer(c)
    val home = (installer.draft["home"] as String?)?.let { id -> c.servers.find { it.id == id } }

    // The remembered flag makes the effect start the pairing once, even when relay or home ids
    // change and the effect restarts.
    val started = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(relay?.id, home?.id) {
        if (!started.value) { started.value = true; mailPairGo(relay, home, c, hub) }
    }

    PageHero(LpIcons.mail, "Sending mail through ${relay?.name ?: "the relay"}", home?.name, Lp.red)
    if (relay == null || home == null) {
        NoteLine("Pick the two servers first.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(accent = true) {
        CardTitle(LpIcons.link, "${home.name} and ${relay.name}")
        VSpace(10)
        ProcessRows(hub.steps)
    }

    // The retry buttons appear only after a failed run has ended, never while one is executing.
    if (hub.failed && !hub.running) {
        NoteLine(hub.message, Lp.red, LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { mailPairGo(relay, home, c, hub) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        PillButton("Not now", LpIcons.skip, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    } else if (hub.finished) {
        NoteLine(
            "${home.name}'s DNS records for the relay (MX, SPF, DMARC) are listed on its Domains page; the relay's reverse DNS is set at your hosting company.",
            Lp.muted,
            LpIcons.infoCircle,
        )
        PillButton("Done", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}
