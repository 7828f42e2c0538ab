/*
 * Builds a one-server health verdict and draws the cards that show it. pulseOf is pure: it takes a
 * HealthDoc, a live ServerStatus, the reach state and two timestamps, and returns a Pulse, which
 * PulseCard renders. The Pulse carries a tone, a title, a sub-line, tiles and the names that need
 * attention. TileGrid lays tiles out in two columns, each drawn as a HalfTile or the clean-up
 * tile, and TileMarkView turns each mark into its badge. The other cards describe recovery per
 * StepMode and list key services; ServiceLogo puts dark logos on a light disc and caches that
 * judgement in a file-level map keyed by server and app id.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.Calm
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.Quiet
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * Sums up a server's health as a [Pulse]: a tone, a title, a sub-line, the tiles and the things
 * that need a look. Pure: a [HealthDoc] plus the last live sample in, a [Pulse] out.
 */
fun pulseOf(
    doc: HealthDoc?, st: ServerStatus?, reach: Reach?, now: Long, takenAt: Long,
    cpuHistory: List<CpuSample> = emptyList(),
): Pulse {
    // Doc values win over the live sample here and for every tile below; the live value is used
    // only when the doc lacks one.
    val up = (doc?.uptimeSec ?: st?.uptimeSec)?.let { "Up ${Fmt.uptime(it)}" }
    // A takenAt of zero or less means no check has run yet.
    val seen = if (takenAt <= 0L) "not checked yet" else "checked ${Fmt.ago(takenAt, now)}"
    // Null parts drop out, so with no uptime the sub-line is just "Checked …"; replaceFirstChar
    // capitalises whichever part leads.
    val sub = listOfNotNull(up, seen).joinToString(" · ").replaceFirstChar { it.uppercase() }

    // Reach states win over any data: unreachable and waiting-for-unlock return a fixed verdict
    // with no tiles, even when a doc is present.
    if (reach == Reach.UNREACHABLE) {
        return Pulse(Tone.BAD, "Not answering", "Showing the last answer", emptyList(), emptyList())
    }
    if (reach == Reach.WAITING_UNLOCK) {
        return Pulse(Tone.WARN, "Waiting for its disk password", "Restarted · unlock it below", emptyList(), emptyList())
    }
    // With neither source there is nothing to judge yet.
    if (doc == null && st == null) {
        return Pulse(Tone.PLAIN, "Checking…", "Looking at the server", emptyList(), emptyList())
    }

    // With no doc, nothing is held and held.line is null.
    val held = doc?.quiet ?: Quiet.NONE
    // Running and updating are passed to the alarm as one flag, so either one counts.
    val cpuAlarm = Calm.cpuAlarm(cpuHistory, now, held.running || held.updating)

    val tiles = ArrayList<PulseTile>()
    // Kept in a variable because it also decides whether the clean-up tile is added.
    val disk = doc?.worstDisk?.usedPct?.roundToInt() ?: st?.worstDisk?.pct
    disk?.let {
        // E.g. 84 gives OK, 90 gives LOOK, 97 gives BAD.
        tiles.add(PulseTile("disk", LpIcons.drive, "Disk", "$it% full", pctMark(it)))
    }
    (doc?.memUsedPct?.roundToInt() ?: st?.memUsedPct)?.let {
        // Same thresholds as disk, via pctMark.
        tiles.add(PulseTile("memory", LpIcons.activity, "Memory", "$it% in use", pctMark(it)))
    }
    (st?.cpuPct ?: doc?.let { d ->
        val l1 = d.load1; val cc = d.cpus
        // Without a live CPU figure, the load average per core becomes a percent, e.g. load 2.4 on
        // 4 cores gives 60 and load 6 on 4 gives 150, clamped to 100; the cc > 0 check keeps a
        // zero core count from dividing.
        if (l1 != null && cc != null && cc > 0) (l1 / cc * 100).roundToInt().coerceIn(0, 100) else null
    })?.let {
        // The CPU tile's mark comes only from the alarm, never from the percent, so 99% busy
        // without an alarm still shows OK.
        tiles.add(
            PulseTile(
                "cpu", LpIcons.gear, "CPU", "$it% busy",
                if (cpuAlarm) TileMark.BAD else TileMark.OK,
            ),
        )
    }

    // A basic doc has no app list; live docker counts stand in only when there is no doc at all.
    // A total of -1 means no apps tile.
    val (running, total, broken) = when {
        // With a full doc, broken counts down apps not in held.held, so a held app that is down
        // leaves the tile at INFO rather than BAD.
        doc == null || doc.basic -> if (doc == null && st?.docker != null) {
            // E.g. 5 running, 1 exited and 1 unhealthy gives total 6 and broken 2, shown as "5 of
            // 6 running".
            val d = st.docker; Triple(d.running, d.running + d.exited, d.exited + d.unhealthy)
        } else Triple(0, -1, 0)
        else -> Triple(doc.apps.count { it.state == "running" }, doc.apps.size, doc.apps.count { it.down && it.id !in held.held })
    }
    // With nothing broken the text says "$total running" even if fewer are running; BAD wins over
    // the INFO given for held apps.
    if (total >= 0) tiles.add(PulseTile(
        "apps", LpIcons.grid, "Apps",
        if (total == 0) "None installed" else if (broken == 0) "$total running" else "$running of $total running",
        if (broken > 0) TileMark.BAD else if (held.held.isNotEmpty()) TileMark.INFO else TileMark.OK,
    ))

    // A basic doc shows an updates tile only when it carries osUpdates; a full doc always uses
    // updatesWaiting, and no doc falls back to the live count.
    val osUp = (if (doc != null) doc.osUpdates else null)
    val ups = if (doc != null) {
        if (doc.basic && osUp == null) null else doc.updatesWaiting
    } else {
        st?.updates
    }
    if (ups != null) {
        tiles.add(
            PulseTile(
                "updates", LpIcons.update, "Updates", if (ups == 0) "Up to date" else "$ups waiting",
                if (ups == 0) TileMark.OK else TileMark.INFO,
            ),
        )
    }

    (doc?.uptimeSec ?: st?.uptimeSec)?.let { tiles.add(PulseTile("uptime", LpIcons.clock, "Up time", Fmt.uptime(it), TileMark.OK)) }

    // Added whenever a disk percent is known; PulseCard drops it again when no onDisk handler is
    // given.
    disk?.let {
        tiles.add(PulseTile("cleardisk", LpIcons.broom, "Clean up disk", "", TileMark.NONE))
    }

    // A fixed reading order so the tiles don't jump around between samples (stable; unknowns last,
    // in their original relative order).
    val order = listOf("uptime", "updates", "apps", "cpu", "memory", "disk", "cleardisk")
    // sortBy is stable, so tiles with ids not in the list keep their relative order at the end.
    tiles.sortBy { idx -> order.indexOf(idx.id).let { if (it < 0) order.size else it } }

    // Maps each title to true when it is down and false when it only warns; insertion order keeps
    // the listing order, and a repeated title keeps its first place but takes the last value.
    val attention = LinkedHashMap<String, Boolean>()
    if (doc != null) {
        // With a doc, only the health rows and the CPU alarm decide attention; tile marks are not
        // consulted.
        for (r in HealthView.services(doc) + HealthView.apps(doc) + HealthView.system(doc, now)) {
            if (r.light == Light.DOWN || r.light == Light.WARN) attention[r.title] = r.light == Light.DOWN
        }
        if (cpuAlarm) attention["Processor"] = true
    } else {
        // Without a doc, the tile marks decide instead: LOOK counts as a warning and BAD as down.
        for (t in tiles) if (t.mark == TileMark.LOOK || t.mark == TileMark.BAD) attention[t.label] = t.mark == TileMark.BAD
    }
    // Any down entry makes the tone BAD and warnings alone make it WARN; with nothing listed, a
    // held line gives PLAIN rather than GOOD.
    val tone = when {
        attention.isEmpty() -> if (held.line != null) Tone.PLAIN else Tone.GOOD
        attention.containsValue(true) -> Tone.BAD
        else -> Tone.WARN
    }
    // E.g. attention only on "Disk" gives "Online · Disk needs a look", and three entries give
    // "Online · 3 things to look at".
    val title = when {
        attention.isEmpty() -> held.line ?: "Online · all fine"
        attention.size == 1 -> "Online · ${attention.keys.first()} needs a look"
        else -> "Online · ${attention.size} things to look at"
    }
    return Pulse(tone, title, sub, tiles, attention.keys.toList())
}

// 95% and up is bad, 85% and up needs a look.
private fun pctMark(p: Int): TileMark = when {
    p >= 95 -> TileMark.BAD
    p >= 85 -> TileMark.LOOK
    else -> TileMark.OK
}

// Whether a logo's opaque pixels are dark on average (mean luma under 90); false if it can't be read.
fun logoIsDark(bmp: ImageBitmap): Boolean {
    // Reads every pixel, so the cost grows with bitmap area.
    val w = bmp.width
    val h = bmp.height
    // An empty bitmap is never called dark.
    if (w <= 0 || h <= 0) return false
    val px = IntArray(w * h)
    // Any failure to read the pixels also answers false.
    runCatching { bmp.readPixels(px, 0, 0, w, h) }.exceptionOrNull()?.let { return false }
    var sum = 0.0
    var n = 0
    for (p in px) {
        // Pixels are packed ARGB; ushr keeps the alpha byte from sign-extending, and only pixels
        // at least half opaque are counted.
        val a = p ushr 24 and 0xff
        if (a >= 128) {
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            // Rec. 601 luma weights: pure red (255, 0, 0) scores about 76 and counts as dark,
            // while mid grey (100, 100, 100) scores 100 and does not.
            sum += 0.299 * r + 0.587 * g + 0.114 * b
            n++
        }
    }
    // A fully transparent logo has n = 0 and so is not dark.
    return n > 0 && sum / n < 90.0
}

/**
 * Once a key is computed, its result is reused for the process's lifetime, so a new bitmap under
 * the same key keeps the old answer.
 */
private val darkLogos = HashMap<String, Boolean>()

private fun darkOf(key: String, bmp: ImageBitmap): Boolean = darkLogos.getOrPut(key) { logoIsDark(bmp) }

@Composable
private fun TileMarkView(m: TileMark) = when (m) {
    // OK and LOOK share StateMark and differ only in its boolean.
    TileMark.OK -> StateMark(true, 22)
    TileMark.LOOK -> StateMark(false, 22)
    // BAD draws its own red disc with a "!", and its semantics give screen readers a spoken
    // description.
    TileMark.BAD -> Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(Lp.red)
            .semantics { contentDescription = "Needs urgent attention" },
        contentAlignment = Alignment.Center,
    ) {
        Text("!", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    TileMark.INFO ->
        Icon(LpIcons.update, contentDescription = "Waiting", tint = Lp.cyan, modifier = Modifier.size(22.dp))
    TileMark.NONE -> Icon(
        LpIcons.infoCircle,
        contentDescription = "Not known",
        tint = Lp.faint,
        modifier = Modifier.size(22.dp),
    )
}

// A compact tile: a lead icon, two lines of text and a trailing [TileMark]. With boldTop the top
// line is the headline; otherwise the bottom one is. The whole tile is tappable when onClick is set.
@Composable
fun HalfTile(
    lead: @Composable () -> Unit,
    top: String,
    bottom: String,
    mark: TileMark,
    modifier: Modifier = Modifier,
    boldTop: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before the glass and the click so both stay inside the rounded shape; padding
    // after clickable keeps the padded edge tappable.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .insetGlass(shape)
            .then(
                onClick?.let { Modifier.clickable(onClickLabel = "Open $top", role = Role.Button, onClick = it) }
                    ?: Modifier,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { lead() }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // A bold top line gets one line with an ellipsis; otherwise the bottom line is the
            // headline and may wrap to two lines.
            if (boldTop) {
                Text(
                    top,
                    style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    bottom,
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint,
                    maxLines = 1,
                )
            } else {
                Text(top, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
                Text(
                    bottom,
                    style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        TileMarkView(mark)
    }
}

// Always two columns: each tile gets half the width, and a lone last tile leaves the second cell empty.
@Composable
fun TileGrid(count: Int, tile: @Composable (index: Int) -> Unit) {
    val cols = 2
    val gap = Spacing.rowGap
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        // Rows are the count divided by two, rounded up: 5 tiles give 3 rows, and 0 tiles give
        // none.
        for (r in 0 until (count + cols - 1) / cols) {
            // IntrinsicSize.Max with fillMaxHeight: every tile in a row is as tall as the tallest one.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (c in 0 until cols) {
                    // For 5 tiles, row 2 column 1 gives index 5, which is not drawn, but its
                    // weighted Box still holds the half width.
                    val i = r * cols + c
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        if (i < count) tile(i)
                    }
                }
            }
        }
    }
}

// The pulse card: the verdict as its title, the check and web-panel actions in its header and the
// tiles in a two-column grid. The clean-up tile only shows when onDisk is given.
@Composable
fun PulseCard(
    p: Pulse, busy: Boolean,
    onCheck: () -> Unit,
    onUptime: (() -> Unit)?, onUpdates: (() -> Unit)?, onDisk: (() -> Unit)? = null,
    onBackup: (() -> Unit)? = null,
    onWeb: (() -> Unit)? = null,
) {
    ToneCard(p.tone) {
        CardTitle(LpIcons.activity, p.title, p.sub) {
            if (onWeb != null) {
                ActionPill(LpIcons.globe, "Web panel", onClick = onWeb, contentDescription = "Cockpit dashboard")
                Spacer(Modifier.width(6.dp))
            }
            // While busy, the button is disabled and its label reads "Checking", so another check
            // can't start.
            ActionPill(LpIcons.check, if (busy) "Checking" else "Your health check", onClick = onCheck, enabled = !busy, contentDescription = "Run health check")
        }

        // The clean-up tile needs a handler, so it is removed here when onDisk is null.
        val shown = p.tiles.filterNot { it.id == "cleardisk" && onDisk == null }
        if (shown.isNotEmpty()) {
            Spacer(Modifier.height(Dim.headerGap))
            // The filter above guarantees onDisk is set whenever a "cleardisk" tile reaches this
            // grid, so the non-null assertion holds.
            TileGrid(shown.size) { i ->
                when (val t = shown[i].id) {
                    "cleardisk" -> ClearDiskTile(onDisk!!)
                    else -> {
                        // INFO tiles get a cyan icon, matching their cyan badge.
                        val tint = if (shown[i].mark == TileMark.INFO) Lp.cyan else Lp.strong
                        HalfTile(
                            lead = { Icon(shown[i].icon, null, Modifier.size(20.dp), tint) },
                            top = shown[i].label,
                            bottom = shown[i].value,
                            mark = shown[i].mark,
                            boldTop = true,
                            onClick = when (t) {
                                "uptime" -> onUptime
                                "updates" -> onUpdates
                                "backup" -> onBackup
                                else -> null
                            },
                        )
                    }
                }
            }
        }
    }
}

// The tile that starts a disk clean-up.
@Composable
private fun ClearDiskTile(onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // fillMaxSize fills the grid cell, so this tile matches the height of its row neighbour.
    Row(
        Modifier
            .fillMaxSize()
            .heightIn(min = 56.dp)
            .iconBoxFill(Lp.cyan, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.broom, null, Modifier.size(20.dp), Lp.cyan)
        Spacer(Modifier.width(8.dp))
        Text(
            "Clean up disk",
            style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            maxLines = 2,
        )
    }
}

fun afterRestartLine(m: StepMode, saved: Boolean): String = when (m) {
    // Under AUTO the line depends on whether a password is saved.
    StepMode.AUTO -> if (saved) "Unlocks it by itself with your saved password"
    else "Needs the disk password kept in LibreVault"
    StepMode.CHECK -> "Tells you it needs unlocking"
    StepMode.MANUAL -> "Tells you and shows how to unlock it"
}

fun appDownLine(m: StepMode): String = when (m) {
    StepMode.AUTO -> "Starts it again by itself"
    StepMode.CHECK -> "Tells you, with a Restart button"
    StepMode.MANUAL -> "Tells you and shows the command to run"
}

// Green for a fully automatic step, orange when it is only partly automatic, faint otherwise.
@Composable
fun modeTint(m: StepMode, partly: Boolean = false): Color =
    if (m == StepMode.AUTO && partly) Lp.orange
    else if (m == StepMode.AUTO) Lp.green
    else Lp.faint

// What the app does by itself after a restart and when an app goes down, per the chosen step mode.
@Composable
fun GoWrongCard(c: Controller, s: Server, showApp: Boolean) {
    LpCard {
        CardTitle(LpIcons.shield, "When things go wrong", "What ${Brand.name} does for you") {}
        // Tracks whether a row is the first shown; it is cleared after the unlock row so the app
        // row is not also passed as first.
        var first = true
        // The unlock row appears only for servers with unlock settings.
        if (s.unlock != null) {
            val m = c.unlockMode(s)
            val saved = c.canOneTapUnlock(s)
            SRow(LpIcons.lock, "After a restart", afterRestartLine(m, saved), first) {
                // The mode name is shown lowercased with a leading capital, e.g. AUTO becomes
                // "Auto"; without a saved password, partly makes an AUTO label orange.
                Text(
                    m.name.lowercase().replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = modeTint(m, partly = !saved),
                )
            }
            first = false
        }
        if (showApp) {
            val m = c.health.mode(s)
            SRow(LpIcons.shield, "If an app goes down", appDownLine(m), first) {
                Text(
                    m.name.lowercase().replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = modeTint(m),
                )
            }
        }
    }
}

// An app's logo, falling back to [fallback]; dark logos sit on a light disc so they stay visible.
@Composable
fun ServiceLogo(serverId: String, id: String, fallback: ImageVector) {
    // Bundled icons are tried before icons fetched for this server.
    val bmp = AppIcons.of(id) ?: ServerAppIcons.of(serverId, id)
    if (bmp == null) {
        Icon(fallback, null, Modifier.size(20.dp), Lp.cyan)
        return
    }
    // The cache key joins the server and app ids, so one id on two servers is judged separately.
    if (darkOf("$serverId|$id", bmp)) {
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0xFFF1F5FB)),
            contentAlignment = Alignment.Center,
        ) {
            Image(bmp, null, Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Fit)
        }
    } else {
        Image(bmp, null, Modifier.size(26.dp).clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Fit)
    }
}

/**
 * INFO counts as healthy here, as it does in servicesSub.
 */
fun serviceMark(l: Light): TileMark = when (l) {
    Light.OK, Light.INFO -> TileMark.OK
    Light.WARN -> TileMark.LOOK
    Light.DOWN -> TileMark.BAD
    Light.UNKNOWN -> TileMark.NONE
}

// A healthy CrowdSec row shows its ban count instead of its detail line.
fun serviceLine(doc: HealthDoc, r: HealthRow): String =
    if (r.id == "crowdsec" && r.light == Light.OK) {
        // A healthy row without a ban count reads "Watching".
        doc.service("crowdsec")?.bans?.let { "$it blocked" } ?: "Watching"
    } else {
        r.detail
    }

fun servicesSub(rows: List<HealthRow>): String {
    // With no rows, ok and size are both 0, so the line reads "All 0 running".
    val ok = rows.count { it.light == Light.OK || it.light == Light.INFO }
    return if (ok == rows.size) "All ${rows.size} running" else "$ok of ${rows.size} running"
}

@Composable
fun KeyServicesCard(c: Controller, s: Server, doc: HealthDoc, rows: List<HealthRow>) {
    // With no rows allOk is true, but the header mark is then hidden.
    val allOk = rows.all { it.light == Light.OK || it.light == Light.INFO }
    LpCard {
        CardTitle(LpIcons.shield, "Key services", servicesSub(rows)) {
            if (rows.isNotEmpty()) StateMark(allOk, 22)
        }
        Spacer(Modifier.height(Dim.headerGap))
        TileGrid(rows.size) { i ->
            val r = rows[i]
            HalfTile(
                lead = { ServiceLogo(s.id, r.id, LpIcons.shield) },
                top = r.title,
                bottom = serviceLine(doc, r),
                mark = serviceMark(r.light),
            )
        }
    }
}
