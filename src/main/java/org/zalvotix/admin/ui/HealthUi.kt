package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.HealthRead
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.Weekly
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

fun lightTint(l: Light): Color = when (l) {
    Light.OK -> Lp.green; Light.INFO -> Lp.cyan
    Light.WARN -> Lp.amber; Light.DOWN -> Lp.red
    Light.UNKNOWN -> Lp.faint
}

/** One-word light for copy — "All well", never a bare colour label. */
fun lightWord(l: Light?): String = when (l) {
    // INFO reads the same as OK in copy; only the tint tells them apart.
    Light.OK, Light.INFO -> "All well"
    Light.WARN -> "Things that may need your attention"
    Light.DOWN -> "Something is down"
    else -> "Not known"
}

@Composable
private fun Dot(l: Light, size: Int = 10) =
    Box(Modifier.size(size.dp).clip(CircleShape).background(lightTint(l)))

/**
 * "bs:alerts" is matched before the "bs:" prefix rule, so only other backup-server sub-checks fall
 * through to the drive icon.
 */
fun rowIcon(id: String): ImageVector = when (id) {
    "crons" -> LpIcons.clock; "reboot" -> LpIcons.refresh; "disk" -> LpIcons.drive
    "memory" -> LpIcons.activity; "updates" -> LpIcons.update; "cert" -> LpIcons.lock
    "backup" -> LpIcons.download; "bs:alerts" -> LpIcons.warn
    "vaultwarden" -> LpIcons.key; "stalwart" -> LpIcons.mail; "authelia" -> LpIcons.lock
    "traefik" -> LpIcons.globe; "crowdsec" -> LpIcons.shield
    "zalvotix" -> LpIcons.home
    else -> if (id.startsWith("bs:")) LpIcons.drive else LpIcons.grid
}

/**
 * One row in a health list. The end shows what is running, a fix or restart
 * button, or a small state word. `onOpen` makes the whole row a button —
 * used for apps, where tapping anywhere means "look inside".
 */
@Composable
private fun HealthRowView(
    c: Controller,
    s: Server,
    r: HealthRow,
    first: Boolean,
    onOpen: (() -> Unit)? = null,
) {
    // This key ties the row to working, results and linkOpened. The link check builds the same
    // string inline, and the two must stay identical.
    val key = "${s.id}:${r.id}"
    val doing = c.health.working[key]
    val result = c.health.results[key]
    val mode = c.health.mode(s)
    // A down row with no attached action can still bounce its container.
    val canRestart = r.restart && r.light == Light.DOWN
        && mode != StepMode.MANUAL && doing == null && r.fix == null
    // Say what the button does: a link fix reads "Try again" once it was opened.
    val fix = if (r.fix != null && doing == null && r.light == Light.DOWN) r.fix else null
    val fixLabel = fix?.let { fx ->
        when {
            fx.kind == "link" && c.health.linkOpened["${s.id}:${r.id}"] == true -> "Try again"
            fx.label.isBlank() -> "Fix it"
            else -> fx.label
        }
    }
    // App rows pass their id along; system checks and sub-checks don't.
    val family = r.id.takeUnless { it in setOf("crons", "reboot", "disk", "memory",
        "cert", "backup", "updates") || ':' in it }
    val rowMod = if (onOpen != null)
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button) { onOpen() }
    else Modifier.fillMaxWidth()
    Column(rowMod) {
    ListRowItem(
        rowIcon(r.id), lightTint(r.light), first,
        {
            when {
                // A running step wins over every button. Both the fix and canRestart also require
                // nothing to be running, so no action can start twice.
                doing != null -> Tag(doing, Lp.cyan)
                // An attention fix.
                fix != null -> PillButton(
                    fixLabel!!, LpIcons.wrench,
                    { c.scope.launch { c.health.resolve(s, r.id, fix) } },
                    Modifier, style = PillStyle.FILLED,
                )
                canRestart -> PillButton("Restart", LpIcons.refresh,
                    { c.scope.launch { c.health.restart(s, r.id) } }, Modifier, style = PillStyle.FILLED)
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // A small state word, coloured by the light.
                    Tag(
                        when {
                            // The tag shows the detail itself only when there is no reason and
                            // nothing is awaited. Otherwise it falls back to a fixed word.
                            r.reason == null && r.waitingFor == null -> r.detail
                            r.waitingFor != null -> "Waiting"
                            else -> "Not healthy"
                        },
                        lightTint(r.light),
                    )
                    if (onOpen != null) {
                        Spacer(Modifier.width(10.dp))
                        Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
                    }
                }
            }
        },
        family, s.id,
    ) {
        // One line: the app's own title when it has one, else the row's.
        OneLine(c.pair.tiles[s.id]?.firstOrNull { it.app == r.id }?.title
            ?.takeIf { it.isNotBlank() } ?: r.title,
            MaterialTheme.typography.bodyLarge)
        // The plain reason when there is one — that's the point of the row.
        val line = when {
            // A result shows unless the row is still down with nothing running.
            result != null && !(r.light == Light.DOWN && doing == null) -> result
            // The detail goes here only when the end slot holds a button, a running step, or a
            // reason word. Otherwise the tag already shows it, and it would appear twice.
            canRestart || doing != null || fix != null || r.reason != null ||
                r.waitingFor != null -> r.detail
            else -> null
        }
        if (line != null) Text(
            line,
            color = if (r.light == Light.DOWN || r.light == Light.WARN) lightTint(r.light)
                    else Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
        // The button fixes what broke. Offer restarting too, behind it and
        // only when a restart method exists.
        if (fix != null && r.restart && mode != StepMode.MANUAL) {
            Text(
                "Restart instead",
                Modifier.clickable(role = Role.Button) {
                    c.scope.launch { c.health.restart(s, r.id) }
                }.padding(vertical = 4.dp),
                color = Lp.cyan,
                style = MaterialTheme.typography.bodySmall)
        }
        // In manual mode, give the exact command to run yourself instead.
        if (r.light == Light.DOWN && r.restart && mode == StepMode.MANUAL) {
            // Manual mode never gets a Restart button, so the command text stands in for it on
            // down rows.
            Text(c.health.command(r.id), color = Lp.faint,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
    }
    }
}

/** Health — the typed checks, echoing the desktop's HealthCard. */
@Composable
fun HealthSection(c: Controller, s: Server) {
    val hub = c.health
    val read = hub.reads[s.id]
    val doc = hub.doc(s)
    val reach = c.reach[s.id]
    // Keyed on s.id, so switching servers starts a fresh read.
    LaunchedEffect(s.id) { hub.refresh(s) }
    // Tick every five seconds so "… ago" reads live, not frozen at render time.
    var tick by remember { mutableStateOf(c.p.now()) }
    // This loop is cancelled when the section leaves composition. Each tick recomposes every "…
    // ago" label.
    LaunchedEffect(Unit) {
        while (true) { delay(5_000); tick = c.p.now() }
    }
    val light = hub.light(s.id)
    // A backup server is a storage box, not a web server: it runs no
    // ZalvoTix, so it isn't shown the upgrade card.
    val bs = c.backupServers.isBackupServer(s) ||
        Roles.of(s) == org.zalvotix.admin.app.Role.BACKUP

    // The header says "Basic server" for a basic reading, then the light and
    // how long ago it was taken.
    SectionHeader(LpIcons.activity, "Health",
        if (doc != null) {
            (if (doc.basic) "Basic server · " else "") + lightWord(light) +
                " · " + Fmt.ago(doc.takenAt, tick)
        } else "How ${s.name} is doing")
    // Without SSH, only the header shows. The uptime sheet, pulse and cards below never render.
    if (!c.hasSsh(s)) {
        NoteLine("This device can't look inside ${s.name} yet.",
            color = Lp.muted, icon = LpIcons.infoCircle)
        return
    }

    val st = c.status[s.id]
    if (hub.uptimeFor == s.id) {
        LpSheet("Uptime", s.name, { hub.uptimeFor = null }, icon = LpIcons.clock) { UptimeBody(c, s) }
    }

    // The pulse — the at-a-glance band. Built once from the live reading and
    // shown whichever branch below runs, so it speaks the same on an
    // upgradable server as on a current one that has never reported.
    if (doc != null || st != null || reach == Reach.UNREACHABLE || reach == Reach.WAITING_UNLOCK) {
        // takenAt falls to 0 only when there is neither a health doc nor a status. That happens
        // only when the server is unreachable or waiting to unlock.
        val base = pulseOf(
            doc, st, reach, tick,
            doc?.takenAt ?: st?.takenAt ?: 0L,
            c.cpuHistory[s.id] ?: emptyList(),
        )
        // System checks the pulse tiles don't already cover join the band.
        val more = if (doc != null && base.tiles.isNotEmpty())
            // Extra tiles are added only when the pulse already has tiles of its own. Disk, memory
            // and updates are dropped because the pulse covers them.
            HealthView.system(doc, tick)
                .filter { it.id !in setOf("disk", "memory", "updates") }
                .map {
                    // The backup detail loses its prefix and is recapitalised. For example, "Last
                    // backup yesterday" becomes "Yesterday".
                    PulseTile(it.id, rowIcon(it.id), it.title,
                        if (it.id == "backup") it.detail.removePrefix("Last backup ")
                            .replaceFirstChar { ch -> ch.uppercase() }
                        else it.detail,
                        serviceMark(it.light))
                }
        else emptyList()
        // The pulse is rebuilt with the merged tiles, keeping the base tone, title, subtitle and
        // issues.
        val pulse = Pulse(base.tone, base.title, base.sub, base.tiles + more, base.issues)
        PulseCard(
            pulse, hub.busy[s.id] == true, onCheck = { hub.refresh(s) },
            // The uptime sheet, once there are days to show.
            onUptime = if (c.weekly.days(s.id).isNotEmpty()) ({ hub.showUptime(s) }) else null,
            // The Updates tile opens the existing update flow, where the fix lives.
            onUpdates = if (((st?.updates ?: 0) > 0) || ((doc?.updatesWaiting ?: 0) > 0))
                ({ c.updateAll.showFor(s) }) else null,
            // Disk → the per-volume breakdown, on ZalvoTix servers only.
            onDisk = if (s.runsZalvoTix == true && c.hasSsh(s))
                ({ c.disk.open(s) }) else null,
            // The server's backups section.
            onBackup = { c.openSection(s, ServerSection.BACKUPS) },
            // ZalvoTix's system page in the panel.
            onWeb = WebLinks.panel(c, s, "/admin/system"),
        )
    }
    // An encrypted server held at its disk password: the password is the
    // thing to do.
    if (reach == Reach.WAITING_UNLOCK && s.unlock != null) WaitingCard(c, s)
    // An encrypted server that came back on its own says so.
    else if (reach == Reach.ONLINE && c.diskUnlock.autoAt[s.id] != null) {
        // This second lookup repeats the null check in the else-if condition.
        val at = c.diskUnlock.autoAt[s.id]!!
        NoteLine("Unlocked automatically · ${Fmt.ago(at, tick)}",
            color = Lp.green, icon = LpIcons.check)
    }
    // What to do when it goes wrong: for an encrypted server, and for any
    // server that reports health.
    if (s.unlock != null || doc != null) GoWrongCard(c, s, doc != null)
    // A basic server's sudo note.
    val sudoNote = c.caps.of(s)?.takeIf { it.basic }?.sudoNote
    // The note appears only when the capabilities mark the server as basic and carry a note.
    sudoNote?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

    if (doc != null) {
        val key = HealthView.services(doc)
        val apps = HealthView.apps(doc)
        AppSheets(c)

        // Basic servers: a Services card listing what has failed.
        if (doc.basic) {
            LpCard {
                CardTitle(LpIcons.server, "Services",
                    if (apps.isEmpty()) "None have failed" else plural(apps.size, "failed service"))
                apps.forEachIndexed { i, r -> HealthRowView(c, s, r, i == 0) }
            }
        } else if (key.isNotEmpty()) KeyServicesCard(c, s, doc, key)

        // Servers running ZalvoTix: the apps.
        if (!doc.basic) LpCard {
            CardTitle(LpIcons.grid, "Apps",
                if (apps.isEmpty()) "None installed yet" else plural(apps.size, "app"),
                info = { sectionAction(c, s) })
            // Failing and warning apps keep their full row; the healthy ones
            // collapse to a grid, so the card stays short.
            val (trouble, fine) = apps.partition { it.light == Light.DOWN || it.light == Light.WARN }
            // partition keeps the original order in both lists.
            if (apps.isNotEmpty()) Spacer(Modifier.height(Dim.headerGap))
            trouble.forEachIndexed { i, r ->
                HealthRowView(c, s, r, i == 0) { c.apps.open(s, r.id) }
            }
            // The gap is added only when both groups are present.
            if (trouble.isNotEmpty() && fine.isNotEmpty()) Spacer(Modifier.height(Spacing.rowGap))
            if (fine.isNotEmpty()) TileGrid(fine.size) { i -> fineTile(fine[i], c, s) }
        }
    } else {
        // The read state matters only when there is no health doc.
        when (read) {
            is HealthRead.NeedsUpgrade -> {
            // A backup server runs no ZalvoTix and has no apps, so it isn't
            // shown this card.
            if (!bs) LpCard {
                if (read.installed) {
                    // On a backup server, neither title shows, only the fallback facts.
                    CardTitle(LpIcons.update, "Needs ZalvoTix 0.10.58",
                        "This server's ZalvoTix is older",
                        info = { upgradeAction(s) })
                } else {
                    // No ZalvoTix isn't a problem to fix: this is a basic server.
                    CardTitle(LpIcons.server, "Basic server",
                        "ZalvoTix isn't on this server",
                        info = { basicServerBadge() })
                }
            }
            // Show what the plain status reading has.
            FallbackHealth(c, s, tick)
        }
            // A check that failed is not an old server: say it couldn't be checked.
            is HealthRead.Failed -> {
                CantCheckCard(c, s, read.why)
                FallbackHealth(c, s, tick)
            }
            else -> {
                // While a refresh is running with no doc, a loading line replaces the fallback.
                if (hub.busy[s.id] == true) PageLoading("Looking at ${s.name}…")
                else FallbackHealth(c, s, tick)
            }
        }
    }
}

/** Kilobytes as GB: one decimal under 10 GB, whole numbers from there. */
private fun gb(kb: Long): String {
    // There are 1,048,576 KB in a GB. For example, 15,728,640 KB is 15.0, shown as "15 GB".
    // 5,242,880 KB is 5.0, shown with one decimal.
    val g = kb / 1_048_576.0
    return if (g >= 10) "${g.toLong()} GB" else "${Fmt.fixed(g, 1)} GB"
}

/**
 * The at-a-glance answers from a plain status reading: disk, memory,
 * running apps, security and updates.
 */
public fun glanceLines(st: ServerStatus): List<GlanceLine> {
    val out = ArrayList<GlanceLine>()
    st.worstDisk?.let { d ->
        val free = (d.sizeKb - d.usedKb).coerceAtLeast(0)
        // 85% is the cut-off for both disk and memory. At 85 the line gains a warning and ok turns
        // false.
        out.add(GlanceLine("disk", LpIcons.drive, "Disk",
            "${d.pct}% full · ${gb(free)} free" + if (d.pct >= 85) " · running out of room" else "",
            ok = d.pct < 85))
    }
    st.memUsedPct?.let { m ->
        val free = st.memAvailKb?.let { " · ${gb(it)} free" } ?: ""
        out.add(GlanceLine("memory", LpIcons.activity, "Memory",
            "$m% in use$free" + if (m >= 85) " · nearly full" else "",
            ok = m < 85))
    }
    // Running is always listed. Stopped and unhealthy counts appear only when above zero, and
    // either one marks the line not ok.
    st.docker?.let { d ->
        val bits = listOfNotNull(
            "${d.running} running",
            if (d.exited > 0) "${d.exited} stopped" else null,
            if (d.unhealthy > 0) "${d.unhealthy} not healthy" else null,
        )
        out.add(GlanceLine("apps", LpIcons.grid, "Apps running", bits.joinToString(" · "),
            ok = d.exited == 0 && d.unhealthy == 0))
    }
    // CrowdSec counts as installed only when the flag is true; a null flag adds no line.
    st.lp?.let { lp ->
        if (lp.crowdsecInstalled == true) out.add(GlanceLine("security", LpIcons.shield, "Security",
            if (lp.crowdsecRunning == true) "CrowdSec is on" else "CrowdSec is stopped",
            ok = lp.crowdsecRunning == true))
    }
    st.updates?.let {
        // Waiting updates are never marked as a problem here.
        out.add(GlanceLine("updates", LpIcons.update, "Updates",
            if (it == 0) "Up to date" else "$it waiting",
            ok = true))
    }
    return out
}

/** The extra facts, each only when the reading has it; the restart line always. */
public fun glanceMore(st: ServerStatus): List<Pair<String, String>> = listOfNotNull(
    st.uptimeSec?.let { "Up time" to Fmt.uptime(it) },
    st.load1?.let { "Load" to
        (listOfNotNull(st.load1, st.load5, st.load15).joinToString(" · ") { Fmt.fixed(it, 2) } +
            (st.cpus?.let { " on ${plural(it, "core")}" } ?: "")) },
    st.cpuPct?.let { "Processor" to "$it% busy" },
    "Restart" to
        (if (st.restartNeeded) (st.restartReason ?: "Waiting for a restart") else "Nothing waiting"),
)

@Composable
private fun FallbackHealth(c: Controller, s: Server, tick: Long) {
    // With no status reading, nothing renders here.
    val st = c.status[s.id] ?: return
    // The extra facts go in a fold, so they never bury the list.
    val more = glanceMore(st)
    if (more.isNotEmpty())
        FoldLine(LpIcons.server, "More details", "Up time, load and the last restart") {
            more.forEach { (k, v) ->
                EntryBox { entryBody(k, v) }
            }
        }
}

/**
 * Health was asked and could not be answered. Tapping the card opens the
 * server's keys.
 */
@Composable
private fun CantCheckCard(c: Controller, s: Server, why: String) {
    LpCard {
        EntryBox(false, Modifier.clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button) { c.openSection(s, ServerSection.KEYS) }, false) {
            cantCheckBody(why, c, s)
        }
    }
}

/**
 * "Waiting for its disk password" — an encrypted disk that comes back after
 * a restart holds the whole system behind a password first. This is not a
 * failure and not a service to restart: the password is the fix. One tap
 * when a disk password is saved; otherwise the plain unlock.
 */
@Composable
fun WaitingCard(c: Controller, s: Server) {
    // Whether the saved disk password can unlock it in one tap.
    val tap = c.canOneTapUnlock(s)
    // An unlock panel for a different server is ignored.
    val panel = c.unlockPanel?.takeIf { it.serverId == s.id }
    LpCard(Modifier, true) {
        CardTitle(LpIcons.lock, "Waiting for its disk password",
            "${s.name} restarted and is asking to be unlocked",
            info = { waitingBadge() })
        VSpace(12)
        // While an unlock runs, the button is replaced by text, so it can't be tapped again.
        if (panel?.working == true) {
            Text("Unlocking…", color = Lp.cyan, style = MaterialTheme.typography.bodyMedium)
        } else {
            // With a saved password, the tap unlocks in one step; otherwise it opens the plain
            // unlock.
            PillButton(
                if (tap) "Unlock with the saved password" else "Unlock",
                LpIcons.unlock,
                { if (tap) c.oneTapUnlock(s) else c.unlock(s) },
                Modifier.fillMaxWidth(), style = PillStyle.FILLED,
            )
        }
        // Without one-tap, say why: LibreVault isn't ready, or no disk
        // password is kept yet.
        if (!tap) {
            VSpace(8)
            // The hint says why one-tap isn't offered. LibreVault not being available takes
            // precedence over a missing password.
            Text(
                if (!c.secretsAvailable)
                    LibreVaultNeeded.line(c.secrets.status)
                else
                    "No disk password is kept in LibreVault yet. Save it after the next unlock.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The body of the uptime sheet — a 30-day strip.
 *  Empty until a day has been seen. */
@Composable
fun UptimeBody(c: Controller, s: Server) {
    val days = c.weekly.days(s.id)
    // With no days, the sheet shows only this note and returns.
    if (days.isEmpty()) {
        NoteLine("No days seen yet.", color = Lp.muted, icon = LpIcons.infoCircle)
        return
    }
    val today = c.weekly.today()
    // With no uptime figure, the title falls back to "Uptime".
    val pct = c.weekly.uptime(s.id, 30)
    // A 30-day strip, one bar per day.
    LpCard {
        CardTitle(
            LpIcons.clock, pct?.let(Weekly::pct) ?: "Uptime",
            "Over the last ${plural(days.size, "day")}",
            info = { uptimeHeaderAction(s) })
        VSpace(12)
        // Lookup is by day value, so a day recorded twice keeps only its last entry.
        val byDay = days.associateBy { it.day }
        val green = Lp.green; val amber = Lp.amber
        val red = Lp.red; val empty = Look.palette.wash.copy(alpha = 0.13f)
        Canvas(Modifier.fillMaxWidth().height(56.dp)) {
            val n = 30
            val gap = 3.dp.toPx()
            // The bar width shares the canvas across 30 bars and 29 gaps. For example, 300 px wide
            // with 3 px gaps gives (300 - 87) / 30 = 7.1 px per bar.
            val w = (size.width - gap * (n - 1)) / n
            for (i in 0 until n) {
                // Slot i holds day today - 29 + i, so the oldest day is at the left and today is
                // at the right. For example, i = 0 is 29 days back and i = 29 is today. Days
                // missing from the map draw as empty.
                val d = byDay[today - (n - 1) + i]; val x = i * (w + gap)
                // A day with total 0 is drawn like a missing day, as a thin 3dp base line, so up /
                // total below never divides by zero.
                if (d == null || d.total == 0) {
                    drawRect(color = empty, topLeft = Offset(x, size.height - 3.dp.toPx()),
                        size = Size(w, 3.dp.toPx()))
                } else {
                    val frac = d.up.toFloat() / d.total
                    // A 4dp floor keeps a day with almost no uptime visible as a red stub instead
                    // of vanishing.
                    val h = (size.height * frac).coerceAtLeast(4.dp.toPx())
                    // Colours run from the up fraction. 0.9995 is green, 0.97 is amber, and
                    // anything under 0.95 is red.
                    val col = when { frac >= 0.999f -> green; frac >= 0.95f -> amber; else -> red }
                    drawRect(color = col, topLeft = Offset(x, size.height - h), size = Size(w, h))
                }
            }
        }
        VSpace(6)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("30 days ago", color = Lp.faint,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Text("Today", color = Lp.faint,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** What the Apps card lists, behind its info button. */
@Composable
private fun sectionAction(c: Controller, s: Server) {
    InfoButton("Apps", "Apps that are down or need a look keep a full row with what to do. " +
        "The healthy ones on ${s.name} sit in the grid; tap one to manage it.")
}

/** A healthy app as a half-width tile; tapping it opens the app's sheet. */
@Composable
private fun fineTile(r: HealthRow, c: Controller, s: Server) {
    HalfTile(
        lead = { ServiceLogo(s.id, r.id, rowIcon(r.id)) },
        top = c.pair.tiles[s.id]?.firstOrNull { it.app == r.id }?.title?.takeIf { it.isNotBlank() } ?: r.title,
        bottom = r.detail,
        mark = serviceMark(r.light),
        boldTop = true,
        onClick = { c.apps.open(s, r.id) },
    )
}

/** Why the health card is thin on a server with an older ZalvoTix. */
@Composable
private fun upgradeAction(s: Server) {
    InfoButton("Needs ZalvoTix 0.10.58", "The health details come from ZalvoTix 0.10.58 or newer. " +
        "Until ${s.name} has it, this page shows what the plain status reading has.")
}

/** The tag on a server without ZalvoTix. */
@Composable
private fun basicServerBadge() {
    Tag("Basic", Lp.muted)
}

/** One fact under "More details": its name, then its value. */
@Composable
private fun entryBody(k: String, v: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(k, Modifier.width(110.dp), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Text(v, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The body of the can't-check card: what went wrong, and that a tap opens the keys. */
@Composable
private fun cantCheckBody(why: String, c: Controller, s: Server) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.key, Lp.amber, 38.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Couldn't check ${s.name}", color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
            Text(why, color = Lp.amber, style = MaterialTheme.typography.bodySmall)
            Text("Look at the keys", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
    }
}

/** The tag on the waiting-for-a-password card. */
@Composable
private fun waitingBadge() {
    Tag("Waiting", Lp.amber)
}

/** What the uptime strip shows, behind its info button. */
@Composable
private fun uptimeHeaderAction(s: Server) {
    InfoButton("Uptime", "One bar a day for ${s.name}, the newest on the right. Green means it " +
        "answered all day, amber that it was away for a little, red for longer. A thin line is a day " +
        "without readings.")
}
