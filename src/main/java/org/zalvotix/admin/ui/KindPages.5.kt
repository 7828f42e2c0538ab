package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.MailRelayHub
import org.zalvotix.admin.model.Server

@Composable
fun MailInstallPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    val relay = kindServer(c)
    // The home server is the first server offered for mail links
    // that the mail relay can take its name from.
    val home = relay?.let { r ->
        LinkOffers.forTarget(c, r, AddKind.MAIL)
            .map { it.source }
            .firstOrNull { hub.relayName(it) != null }
    }
    // Start the relay by itself.
    val started = remember { mutableStateOf(false) }
    // Keyed on both ids, so the effect reruns when either server changes, but the started flag
    // lets only the first run call go.
    LaunchedEffect(relay?.id, home?.id) {
        if (!started.value && relay != null && home != null) {
            // Set before go, so a later key change never starts a second run. After that, only Try
            // again calls go.
            started.value = true
            go(relay, c, hub, home)
        }
    }

    PageHero(LpIcons.mail, "Installing LibrePost", sub = relay?.name, tone = Lp.red)
    if (relay == null) {
        NoteLine("There is no server to put it on yet.", tone = Lp.amber, icon = LpIcons.warn)
        return
    }
    // Without a home server the relay has no name, so the page offers to finish instead.
    if (home == null) {
        NoteLine(
            "LibrePost is named after your home server's mail domain (post.example.org). No server in your list has a mail app and a domain yet. Add the domain to it first.",
            tone = Lp.amber, icon = LpIcons.infoCircle,
        )
        PillButton("Done for now", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        return
    }
    LpCard(Modifier, true) {
        CardTitle(LpIcons.mail, "LibrePost on ${relay.name}", if (hub.running) "This takes a few minutes" else null)
        VSpace(10)
        ProcessRows(hub.steps)
    }
    // Try again shows only once the run has stopped, so a tap can't start a second run on top of
    // one in progress.
    if (hub.failed && !hub.running) {
        NoteLine(hub.message, tone = Lp.red, icon = LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { go(relay, c, hub, home) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    } else if (hub.finished) {
        PillButton("Next", LpIcons.arrowRight, { installer.advance() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}
