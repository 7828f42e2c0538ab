package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ConnectKind
import org.zalvotix.admin.app.Exposure
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepStatus

@Composable
fun ConnectPage(c: Controller) {
    val (s, x) = subjectCtx(c) ?: return
    val ins = c.installer
    val hub = c.connect
    val a = rememberActor(c)
    // Stays null until the load effect fills in the suggestion; a choice tapped first is never
    // overwritten.
    val kind = remember { mutableStateOf<ConnectKind?>(null) }     // null -> suggested on load
    val checked = remember { mutableStateOf(false) }

    // Find out how the server is exposed, then preselect the suggested kind.
    LaunchedEffect(s.id) {
        // Uses the cached exposure for this server and runs detection only when none is cached.
        val det = hub.exposure[s.id] ?: hub.detect(s)
        hub.status(s)
        // Preselects only if nothing is chosen yet, because the user may tap a kind while
        // detection is still running.
        if (kind.value == null) kind.value = hub.suggest(det)
        // Set after detection and suggestion, so the "Looking at" note is replaced only once both
        // are done.
        checked.value = true
    }

    val exposure = hub.exposure[s.id]
    val done = ConnectStep.detect(x)
    // Null while exposure is unknown, so no block carries a "Suggested" tag until detection
    // finishes.
    val suggested = exposure?.let { hub.suggest(it) }

    LpCard(Modifier, done is StepStatus.ToDo) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF3AA0FF), Color(0xFF6B5CFF)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.link, null, Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text("LibreConnect", color = Lp.strong, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Reach this server from anywhere", color = Lp.muted, fontSize = 13.sp)
            }
            InfoButton("Reach it from anywhere", ConnectStep.explain(x).info)
        }
        VSpace(10)
        Text(
            "A relay lets your phone and laptop reach a server behind a router.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    if (!checked.value) {
        NoteLine("Looking at where ${s.name} sits…", Lp.cyan, LpIcons.clock)
    } else if (exposure != null) {
        // Behind a router is shown as information in cyan. Any other exposure is shown as a green
        // check.
        NoteLine(
            hub.line(exposure),
            if (exposure == Exposure.BEHIND_ROUTER) Lp.cyan else Lp.green,
            if (exposure == Exposure.BEHIND_ROUTER) LpIcons.infoCircle else LpIcons.checkCircle,
        )
    }

    // Once the step is done with a relay, only the summary and its buttons are composed. The
    // chooser and fields below are skipped by the return.
    if (done is StepStatus.Done && x.chosen("connect") != "none") {
        LpCard(Modifier, true) {
            CardTitle(LpIcons.checkCircle, "Reachable from anywhere", done.note)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.weight(1f), PillStyle.FILLED)
            PillButton(
                "Turn it off", LpIcons.power,
                { a.run(ConnectStep, x, StepChoice("off", "Off")) },
                Modifier.weight(1f), PillStyle.OUTLINED, busy = a.busy,
            )
        }
        ErrorLine(a)
        return
    }

    val mine = hub.relays(s)
    val uri = LocalUriHandler.current
    val relay = remember { mutableStateOf("") }
    val joinCode = remember { mutableStateOf("") }
    val pick = remember { mutableStateOf("") }                     // a known relay, by server id

    // Only the own-relay and not-needed blocks set the kind. The hosted block opens its site, and
    // runCatching keeps a failing openUri from crashing.
    TopicGroup(
        null,
        listOf<@Composable (Modifier) -> Unit>(
            { m ->
                TopicBlock(
                    "Use my own relay",
                    "A LibreConnect relay you run.",
                    LpIcons.server,
                    m,
                    { kind.value = ConnectKind.OWN_RELAY },
                    TopicArt.server,
                    body = "Install the free LibreConnect relay app on a server with a public address, then enter its address. When " +
                        "the app manages that server it makes the join code itself.",
                    tags = listOfNotNull(
                        "Chosen".takeIf { kind.value == ConnectKind.OWN_RELAY }?.to(Lp.green),
                        "Suggested".takeIf { suggested == ConnectKind.OWN_RELAY }?.to(Lp.cyan),
                    ),
                )
            },
            { m ->
                TopicBlock(
                    "LibreConnect",
                    "Our hosted relay. Paid, and it supports ZalvoTix.",
                    LpIcons.globe,
                    m,
                    { runCatching { uri.openUri("https://relay.service.example/") } },
                    TopicArt.globe,
                    body = "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, but it is never required: " +
                        "your own relay does the same job.",
                    tags = listOf("Paid" to Lp.amber, "Get a code" to Color(0xFF8B5CFF)),
                )
            },
            { m ->
                TopicBlock(
                    "Not needed",
                    "The server has a public address.",
                    LpIcons.checkCircle,
                    m,
                    { kind.value = ConnectKind.NOT_NEEDED },
                    TopicArt.plug,
                    body = "Devices reach it directly at its address. You can turn a relay on later from its Setup page.",
                    tags = listOfNotNull(
                        "Chosen".takeIf { kind.value == ConnectKind.NOT_NEEDED }?.to(Lp.green),
                        "Suggested".takeIf { suggested == ConnectKind.NOT_NEEDED }?.to(Lp.cyan),
                    ),
                )
            },
        ),
    )
    ErrorLine(a)

    when (kind.value) {
        ConnectKind.LP_RELAY -> LpCard {
            CardTitle(LpIcons.lock, "Join code", "For relay.service.example")
            VSpace(8)
            // Input is trimmed on entry, so the check and the saved code never carry surrounding
            // spaces. The error shows only for non-blank text, so an empty field is not flagged.
            LpField(
                label = "", value = joinCode.value, onChange = { joinCode.value = it.trim() },
                secret = true, placeholder = "lpc1-…",
                error = joinCode.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
            )
        }

        ConnectKind.OWN_RELAY -> LpCard {
            CardTitle(LpIcons.server, "Your relay", null)
            VSpace(6)
            if (mine.isNotEmpty()) {
                mine.forEach { r ->
                    RadioRow(pick.value == r.id, r.name, "The app makes the join code on it", r) {
                        // Tapping the picked relay again unpicks it. Clearing the typed address
                        // keeps one source of the relay at a time.
                        pick.value = if (pick.value == r.id) "" else r.id
                        relay.value = ""
                    }
                }
                VSpace(4)
            }
            // A picked relay needs no address or code because the app makes the join code on it,
            // so the manual fields show only when nothing is picked.
            if (pick.value.isBlank()) {
                LpField(
                    label = "Relay address", value = relay.value,
                    onChange = { relay.value = it.trim() },
                    placeholder = "connect.example.org",
                    error = relay.value.takeIf { it.isNotBlank() && !hub.relayOk(it) }?.let { "A host name, with an optional :port." },
                )
                VSpace(8)
                LpField(
                    label = "Join code", value = joinCode.value, onChange = { joinCode.value = it.trim() },
                    secret = true, placeholder = "lpc1-…",
                    error = joinCode.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
                )
            }
        }

        else -> Unit
    }

    val canNext = when (kind.value) {
        ConnectKind.LP_RELAY -> hub.codeOk(joinCode.value)
        // Blank-or-valid is not enough for a manual relay: both the address and the join code must
        // pass their checks.
        ConnectKind.OWN_RELAY -> pick.value.isNotBlank() || (hub.relayOk(relay.value) && hub.codeOk(joinCode.value))
        ConnectKind.NOT_NEEDED -> true
        // With nothing chosen the footer action is not enabled.
        null -> false
    }
    val nextLabel = when (kind.value) {
        null -> "Choose one"
        ConnectKind.NOT_NEEDED -> "Keep it off"
        else -> "Turn it on"
    }
    // Also busy while the connect hub is working, so the footer reflects a connect still in
    // progress.
    val busy = a.busy || hub.working
    StepFooter(
        c, ConnectStep, x, nextLabel,
        if (kind.value == ConnectKind.NOT_NEEDED) LpIcons.check else LpIcons.globe,
        canNext, busy,
    ) {
        when (kind.value) {
            ConnectKind.NOT_NEEDED -> a.run(ConnectStep, x, StepChoice("off", "Off"))

            ConnectKind.OWN_RELAY -> {
                // Known is null when nothing is picked or the picked id is not in the current
                // list. The typed address and code are then used.
                val known = if (pick.value.isBlank()) null else mine.firstOrNull { it.id == pick.value }
                if (known != null) hub.connectMine(s, known, StepChoice(ConnectKind.OWN_RELAY.name, "Your relay"), ins)
                else hub.connect(s, ConnectKind.OWN_RELAY, relay.value, joinCode.value, StepChoice(ConnectKind.OWN_RELAY.name, "Your relay"), ins)
            }

            else -> hub.connect(s, ConnectKind.LP_RELAY, "", joinCode.value, StepChoice(ConnectKind.LP_RELAY.name, "LibreConnect"), ins)
        }
    }
}
