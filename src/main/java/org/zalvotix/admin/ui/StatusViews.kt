package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode

/** Bar tint by load. */
internal fun fillTint(pct: Int) = when {
  // Bar thresholds: 90 and up is red, 75 and up is amber. The chip in chipTint turns amber from
  // 70, so a 72% reading is an amber chip over a green bar.
  pct >= 90 -> Lp.red
  pct >= 75 -> Lp.amber
  else -> Lp.green
}

/** Ticking "now" for relative times, refreshed every 5 s. */
@Composable
private fun rememberNow(c: Controller): State<Long> {
  val now = remember { mutableLongStateOf(c.p.now()) }
  // The delay comes first, so the first refresh is 5 s after entering composition. The loop ends
  // only when the caller leaves composition.
  LaunchedEffect(Unit) { while (true) { delay(5_000); now.longValue = c.p.now() } }
  return now
}

/** One resource gauge: icon and label on the first line, the big value on the second, then a thin
 *  bar filled by [fraction] and a sub line. */
@Composable
fun Meter(icon: ImageVector, label: String, value: String, sub: String?, fraction: Float?, tint: Color, modifier: Modifier) {
  Column(modifier.insetGlass().padding(horizontal = 14.dp, vertical = 12.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(icon, null, Modifier.size(16.dp), tint); Spacer(Modifier.width(8.dp))
      OneLine(label, MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(6.dp))
    OneLine(value, MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 26.sp))
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Look.palette.wash.copy(alpha = .12f))) {
      // Any known fraction shows at least 2% of the bar, so a 0% reading still leaves a visible
      // sliver. Values above 1 are capped at full width. A null fraction leaves the track empty.
      if (fraction != null) Box(Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f)).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(tint))
    }
    Spacer(Modifier.height(6.dp))
    // A blank space, not an empty string, so the sub line keeps its height and meters without one
    // line up with those that have it.
    OneLine(sub ?: " ", MaterialTheme.typography.bodySmall, Lp.faint)
  }
}

/**
 * Chip thresholds: 90 and up is red, 70 and up is amber.
 */
fun chipTint(pct: Int) = when { pct >= 90 -> Lp.red; pct >= 70 -> Lp.amber; else -> Lp.green }
fun upShort(sec: Long) = "Up ${Fmt.span(sec)}"

/** The chevron that shows whether a card's details are open. */
@Composable
internal fun Chevron(open: Boolean) = Icon(LpIcons.chevronDown, if (open) "Hide details" else "Show details",
  Modifier.size(20.dp).graphicsLayer { rotationZ = if (open) 180f else 0f }, Lp.muted)

/** Running / unhealthy / stopped container chips. Unhealthy is listed first: it is the one a glance
 *  should catch. */
@Composable
private fun AppsChips(st: ServerStatus) {
  val d = st.docker ?: return
  ChipBox {
    // Singular and plural wording. The chip is shown only when at least one container is
    // unhealthy.
    if (d.unhealthy > 0) MetaChip(if (d.unhealthy == 1) "1 container unhealthy" else "${d.unhealthy} containers unhealthy", LpIcons.alert, Lp.red)
    MetaChip("${d.running} running", LpIcons.grid, Lp.muted)
    if (d.exited > 0) MetaChip("${d.exited} stopped", LpIcons.pause, Lp.muted)
  }
}

/** Resources card: how the server is doing. Skipped unless status checks are on and there is a
 *  reading; tapping the head opens the details. */
@Composable
fun HealthCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
  if (!c.settings.statusChecks) return
  val st = c.status[s.id] ?: return
  val now = rememberNow(c)
  val open = c.cardOpen("health", s.id)
  // Offline or waiting to be unlocked: dim the card, its readings are from before.
  val reach = c.reach[s.id]
  val stale = reach == Reach.WAITING_UNLOCK || reach == Reach.UNREACHABLE
  LpCard(if (stale) modifier.graphicsLayer { alpha = 0.5f } else modifier) {
    Column(Modifier.clickable { c.toggleCard("health", s.id) }) {
      // A takenAt of zero or less means no check has finished yet.
      CardTitle(LpIcons.activity, "Resources", if (st.takenAt <= 0L) "Not checked yet"
        else (if (stale) "Last seen before it went offline, " else "Checked ") + Fmt.ago(st.takenAt, now.value),
        info = { Chevron(open) })
      VSpace(12)
      ChipBox {
        st.cpuPct?.let { MetaChip("CPU $it%", LpIcons.bolt, chipTint(it)) }
      }
    }
    if (open) {
      VSpace(14)
      val eq = rememberEqualHeight()
      BoxWithConstraints(Modifier.fillMaxWidth()) {
        val cpu = st.cpuPct
        // Unknown CPU shows a dash with an empty bar. The tint falls back to green through the 0.
        Meter(LpIcons.bolt, "CPU", cpu?.let { "$it%" } ?: "–", null, cpu?.let { it / 100f }, fillTint(cpu ?: 0), Modifier.fillMaxWidth())
      }
      // Show the trace only once there are two samples, or a live reading to go with it.
      c.cpuHistory[s.id]?.takeIf { it.size >= 2 || st.cpuPct != null }?.let { VSpace(12); CpuStrip(st, it) }
      // Link to the ZalvoTix panel for servers that run it, are not a backup server and are not
      // pair members, as long as there is some way to reach the panel.
      if (s.runsZalvoTix == true && !c.backupServers.isBackupServer(s) && s.paired?.isMember != true &&
        !(s.paired == null && !c.hasSsh(s) && s.webUrl.isNullOrBlank())) {
        VSpace(12)
        PillButton("View resources in ZalvoTix", LpIcons.home, { c.openPanel(s, "/admin/system") }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
      }
      st.docker?.let { VSpace(12); AppsChips(st) }
    }
  }
}

@Composable
fun FactRow(icon: ImageVector, tint: Color, title: String, detail: String, onClick: (() -> Unit)? = null) {
  StripRow(icon, tint, title, detail, onClick = onClick)
}

/** Short reason the key can't be used for checks, or null when it can. */
private fun keyProblem(mode: SshMode): String? = when (mode) {
  SshMode.KEY_LOCKED -> "SSH key locked"; SshMode.AUTH_FAILED -> "Login refused"; SshMode.HOSTKEY -> "Server identity not trusted"; else -> null
}

/** Security card: key problems, risky sign-in findings and the security glance, with a sheet for more
 *  details. Skipped when status checks are off, or when there is no reading and no key problem to
 *  report. */
@Composable
fun SecurityCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
  if (!c.settings.statusChecks) return
  val st = c.status[s.id]
  val mode = c.backIn.shownMode(s)
  // With no reading and no key trouble (never tried, or fine) there is nothing to show, so no card
  // at all.
  if (st == null && (mode == SshMode.NOT_TRIED || mode == SshMode.OK)) return
  // Keyed on the server, so switching servers closes the sheet. engineDialog below has no key and
  // keeps its state.
  var open by remember(s.id) { mutableStateOf(false) }
  val busy = c.keyBusy[s.id] == true
  // Same stale fade as the health card: every reading this one speaks of predates the going offline.
  val reach = c.reach[s.id]
  // Fading only applies when there is a reading to be stale. The key-problem-only card stays at
  // full strength.
  val stale = st != null && (reach == Reach.WAITING_UNLOCK || reach == Reach.UNREACHABLE)
  val lp = st?.lp
  // While a check is in progress the key mode may be outdated, so no key problem is shown.
  val problem = if (Gate.checking(c, s)) null else keyProblem(mode)
  // Findings that let someone sign in too easily.
  val logins = (c.bank.findings(s) ?: emptyList()).filter { it.bad && (it.id == "password-auth" || it.id == "root-login") }
  var engineDialog by remember { mutableStateOf(false) }
  // While online with a usable key, ask for the key facts once a minute until they arrive.
  LaunchedEffect(s.id, reach) {
    if (reach == Reach.ONLINE) {
      if (problem != null) return@LaunchedEffect
      // Loops until key facts exist for this server, asking once per minute. It stops on its own
      // once they arrive.
      while (c.settings.keyFacts[s.id] == null) { c.bank.ensureLook(s); delay(60_000) }
    } else return@LaunchedEffect
  }
  if (engineDialog) EngineUpdateDialog(c, s, close = { engineDialog = false })
  // Any one of these switches the subtitle to the attention wording.
  val needsLook = problem != null || logins.isNotEmpty() || glanceLook(c, s) || st?.restartNeeded == true ||
            osUpdateFailing(lp?.osUpdateResult) ||
            (lp?.crowdsecInstalled == true && lp.crowdsecRunning != true)
  LpCard(if (stale) modifier.graphicsLayer { alpha = 0.5f } else modifier) {
    Column(Modifier) {
      CardTitle(LpIcons.shield, "Security",
        if (st == null) "Can't look right now" else if (needsLook) "Things that may need your attention" else "Nothing needs attention",
        info = { Icon(LpIcons.key, null, Modifier.size(16.dp), if (s.readOnlyKey) Lp.green else Lp.muted) })
      VSpace(12)
      ChipBox {
        if (problem != null) MetaChip(problem, LpIcons.key, Lp.amber)
        if (logins.isNotEmpty()) MetaChip(if (logins.size == 1) "1 sign-in risk" else "${logins.size} sign-in risks", LpIcons.alert, Lp.amber)
        if (st?.restartNeeded == true) MetaChip("Restart needed", LpIcons.refresh, Lp.amber)
        if (lp?.crowdsecInstalled == true && lp.crowdsecRunning != true) MetaChip("CrowdSec not running", LpIcons.shield, Lp.red)
      }
    }
    when (mode) {
      SshMode.KEY_LOCKED -> Problem("Unlock your SSH key. Add it to your agent (or unlock Bitwarden) and ${Brand.name} will start checking.",
        "Check again", LpIcons.key) { c.tryAgain(s) }
      // SSH answered but refused the login; checks stay paused so repeated attempts can't lock the user out.
      SshMode.AUTH_FAILED -> Problem("${c.sshNote[s.id] ?: "The login was refused"}. Checks are paused so your server can't lock you out.",
        "Try again", LpIcons.refresh) { c.tryAgain(s) }
      SshMode.HOSTKEY -> Problem("The server's identity isn't known or has changed. Connect once with SSH to look at it, then try again.",
        "Try again", LpIcons.refresh) { c.tryAgain(s) }
      // With no earlier reading the SSH error adds nothing here. The subtitle already says it
      // can't look.
      SshMode.ERROR ->
        // A failed SSH attempt: say so, but only when there is an earlier reading on show.
        if (st != null) { VSpace(10); Text("Couldn't reach it over SSH just now. Trying again soon.", color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
      else -> {}
    }

    SecurityGlanceBody(c, s)

    VSpace(10)
    // A text row as the tap target, not a loose icon.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClickLabel = "Show more details", role = Role.Button) { open = true }.padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically) {
      Text("More details", Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
      Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
    }
    if (open) LpSheet(title = "More details", sub = "Security of ${s.name}",
      onClose = { open = false }, icon = LpIcons.shield) {
      KeyStrip(c, s, busy)
      FactRow(LpIcons.refresh, Lp.muted, "ZalvoTix engine", "Check for an update", onClick = { engineDialog = true })
    }
  }
}

/** CPU at a glance: a live figure when known, under it a trace of recent readings (drawn once there
 *  are at least two). */
@Composable
fun CpuStrip(st: ServerStatus, history: List<CpuSample>) {
  // A sample with no reading is drawn as 0, at the bottom of the trace, so the index spacing stays
  // intact.
  val pts = history.map { it.pct ?: 0 }
  val now = st.cpuPct
  // The line colour follows the current reading, not the history. With no current reading it falls
  // back to the green band.
  val tint = fillTint(now ?: 0)
  Column(Modifier.fillMaxWidth().insetGlass().padding(horizontal = 14.dp, vertical = 12.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(LpIcons.bolt, null, Modifier.size(16.dp), tint); Spacer(Modifier.width(8.dp))
      OneLine("CPU${now?.let { " $it%" } ?: ""}",
        MaterialTheme.typography.bodyMedium.copy(color = Lp.ink, fontWeight = FontWeight.SemiBold))
      // Where the time is going besides useful work: waiting on the disk, or taken by the host.
      val extra = listOfNotNull(
        st.cpuIowaitPct?.takeIf { it >= 5 }?.let { "waiting for disk $it%" },
        st.cpuStealPct?.takeIf { it >= 5 }?.let { "taken by the host $it%" },
      )
      if (extra.isNotEmpty()) { Spacer(Modifier.width(10.dp)); OneLine(extra.joinToString(" · "), MaterialTheme.typography.bodySmall, Lp.amber) }
    }
    Spacer(Modifier.height(8.dp))
    Canvas(Modifier.fillMaxWidth().height(48.dp)) {
      // Faint guide at 15% down from the top, which is the 85% load level on this scale.
      drawLine(Look.palette.wash.copy(alpha = .13f), Offset(0f, size.height * .15f), Offset(size.width, size.height * .15f), 1.dp.toPx())
      val n = pts.size
      // Two points are needed before there is a line to draw. This guard also keeps n - 1 from
      // being zero in the x spacing below.
      if (n >= 2) {
        val path = Path()
        pts.forEachIndexed { i, v ->
          val x = size.width * i / (n - 1)
          // Canvas y grows downward, so the value is flipped. 75% on a height of 48 gives y = 48 ×
          // 0.25 = 12. Values outside 0..100 are pinned to the edges.
          val y = size.height * (1f - v.coerceIn(0, 100) / 100f)
          if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, tint, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))
      }
    }
  }
}

/** Which key the checks sign in with, with a sheet that explains it and offers to switch. */
@Composable
fun KeyStrip(c: Controller, s: Server, busy: Boolean) {
  var view by remember { mutableStateOf(false) }
  StripRow(LpIcons.key, if (s.readOnlyKey) Lp.green else Lp.cyan,
    if (s.readOnlyKey) "Checks use the status key" else "Checks use your SSH login",
    if (s.readOnlyKey) "The server only lets it read status" else "Your own key signs in, as with SSH",
    action = { PillButton("View", LpIcons.infoCircle, { view = true }, style = PillStyle.PRIMARY) })
  if (view) if (s.readOnlyKey) ExplainSheet(LpIcons.shield, "Status key", s.name,
    listOf("The app's background checks sign in with a status key, a second key that can only read ${s.name}'s health. It cannot change anything, even if this phone is lost."),
    listOf(LpIcons.x to "Stopping goes back to your own SSH login for checks."),
    listOf(Btn("Keep it", LpIcons.check, onClick = {}),
      Btn("Stop using it", LpIcons.x, PillStyle.OUTLINED, !busy, onClick = { c.stopReadOnlyKey(s) })),
    close = { view = false }) else ExplainSheet(LpIcons.shield, "Use a status key", s.name,
    listOf("Right now the app checks this server by signing in with your own SSH key, the same key that can change anything.",
      "A status key is a second key that can only read the server's health. Using it means the app's background checks can't change anything, even if this phone is lost."),
    listOf(LpIcons.key to "One extra line is added to the server's allowed keys, marked as read-only.",
      LpIcons.checkCircle to "Your own key and everything else stay as they are."),
    listOf(Btn("Keep as it is", LpIcons.x, PillStyle.OUTLINED, onClick = {}),
      Btn("Use a status key", LpIcons.shield, PillStyle.POSITIVE, !busy, onClick = { c.useReadOnlyKey(s) })),
    close = { view = false })
}

/** A problem block: the explanation, then the action as a pill below it. */
@Composable
private fun Problem(text: String, button: String, icon: ImageVector, onClick: () -> Unit) {
  VSpace(12)
  NoteLine(text)
  VSpace(8)
  PillButton(button, icon, onClick, style = PillStyle.FILLED)
}

/** Small amber marker naming why something needs attention; nothing when there is no reason. */
@Composable
fun AttentionMark(reasons: List<String>) {
  if (reasons.isEmpty()) return
  // The reasons double as the content description, so screen readers speak them joined by commas.
  Icon(LpIcons.warn, reasons.joinToString(", "), Modifier.size(15.dp), Lp.amber)
}
