/*
 * Draws the backup tidy screen for one server with Compose, along with the cards that make it up.
 * TidyScreen finds the server on the controller, asks the tidy hub to open a view when none is
 * stored, and gives a scrolling column to TidyBody. TidyBody picks one branch from the stored run,
 * the view's phase and the backup server's state. The cards read the hub's per-server maps (views,
 * runs, plans, notes, confirm and match flags) by server id, and change them through hub calls or
 * by setting and removing entries. So the keep button sets a confirm flag that brings up
 * TidyConfirm, and its yes action clears that flag before calling apply. Plain helpers build the
 * numbered check rows and format backup times against local days.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyHub
import org.zalvotix.admin.app.TidyPhase
import org.zalvotix.admin.app.TidyPlan
import org.zalvotix.admin.app.TidyRun
import org.zalvotix.admin.app.TidyStepState
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/**
 * Turns an epoch-seconds time into "Today HH:MM", "Yesterday HH:MM" or a day label plus the time.
 * It judges days in local time by adding offsetMs to both the time and nowMs before splitting into
 * 86,400,000 ms days. For example, sec = 0 with offset 3,600,000 gives day 0 and wall 3,600,000
 * ms, so 60 minutes and "01:00"; if nowMs falls on the same local day the result is "Today 01:00".
 * Any other day puts whatever day(...) returns for the shifted milliseconds in front of the time.
 */
fun tidyTime(sec: Long, nowMs: Long, offsetMs: Long): String {
    // floorDiv and floorMod round toward negative infinity, so a shifted time before the epoch
    // still falls on the earlier day, with a positive time of day instead of a negative remainder.
    val day = Math.floorDiv(sec * 1000L + offsetMs, 86_400_000L)
    val today = Math.floorDiv(nowMs + offsetMs, 86_400_000L)
    val wall = Math.floorMod(sec * 1000L + offsetMs, 86_400_000L)
    // Whole minutes into the local day, split into hours and minutes: a wall of 45,000,000 ms is
    // 750 minutes, so 750 / 60 = 12 and 750 % 60 = 30, giving "12:30".
    val t = (wall / 60_000L).let { "%02d:%02d".format(it / 60, it % 60) }
    return when {
        // Both tests compare whole local day numbers, so a backup at 23:59 reads "Yesterday" even
        // one minute after midnight.
        day == today -> "Today $t"
        day == today - 1 -> "Yesterday $t"
        else -> "${day(sec * 1000L + offsetMs)} $t"
    }
}

// Offset of the default time zone at the controller's current time; 0 if it cannot be read.
private fun tz(c: Controller): Long = try {
    // The offset is read at the current instant and reused for every time formatted with it, so a
    // backup from the other side of a daylight-saving change is shown with today's offset.
    TimeZone.getDefault().getOffset(c.p.now().toLong()).toLong()
} catch (e: Throwable) {
    0L
}

// --- Screen --------------------------------------------------------------------------------

@Composable
fun TidyScreen(c: Controller, serverId: String) {
    // Everything below is read from the controller and the hub by serverId on each recomposition;
    // this composable keeps no state of its own.
    val hub = c.tidy
    val server = c.servers.firstOrNull { it.id == serverId }
    // A server missing from the controller's list sends the app to Home and returns before the
    // effect below runs, so no view is opened for an id that matches no server.
    if (server == null) { c.screen = Screen.Home; return }
    val v = hub.views[serverId]
    // Keyed on serverId, the effect runs once per server shown. It checks hub.views again because
    // it runs after composition, and it leaves an existing view alone, for example when coming
    // back to this screen.
    LaunchedEffect(serverId) { if (hub.views[serverId] == null) hub.open(server) }
    Column(Modifier.fillMaxSize()) {
        Page {
            // With a backup server set, the subtitle is the server name followed by " · with " and
            // that server's name; without a view or a backup server it is the name alone.
            val suffix = v?.bsServer?.let { " · with ${it.name}" } ?: ""
            Header(
                "Tidy backups", server.name + suffix,
                {
                    // Leaving drops the stored run only when hub.tidying is false for this server,
                    // so a finished or stopped run does not greet the next visit, while a run
                    // still going stays on show.
                    if (!hub.tidying(serverId)) hub.runs.remove(serverId)
                    c.goBack()
                },
                LpIcons.drive,
            )
            // weight(1f) gives the body the height left under the header, so only the body scrolls
            // and the header stays in place.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { TidyBody(c, server, v) }
        }
    }
}

/**
 * Chooses the body in a fixed order: a stored run (unless the view's phase is OLD), then a missing
 * or CHECKING view, then the OLD update prompt, then FAILED with a retry, and otherwise the
 * answer, checks, keep or update card and, when the backup side is DONE, the match card.
 */
@Composable
internal fun ColumnScope.TidyBody(c: Controller, s: Server, v: TidyView?) {
    val hub = c.tidy
    val run = hub.runs[s.id]
    // A run outranks everything below, except on an old ZalvoTix:
    // there the card has to be the one that says update.
    val holds = run != null && v?.phase != TidyPhase.OLD
    // holds is true only when run is non-null, so the !! here cannot throw.
    if (holds) {
        RunBody(c, s, v, run!!)
    } else if (v == null || v.phase == TidyPhase.CHECKING) {
        // Not back yet - say it, give the checks somewhere to be, and
        // leave the rest for when they land.
        TidyAnswer(c, s, null)
        // Passing null renders the checks in their grey waiting state until the view arrives.
        ChecksCard(c, s, null)
    } else if (v.phase == TidyPhase.OLD) {
        UpdateCard(
            c, s, "Update ZalvoTix on this server to use this",
            "This version of ZalvoTix can't tidy backups yet",
            "Tidying backups needs a newer ZalvoTix on ${s.name}. " +
                "Updating keeps all your apps and data as they are.",
            "Update ZalvoTix",
        ) { c.updateAll.showFor(s) }
    } else if (v.phase == TidyPhase.FAILED) {
        // A blank failure message falls back to the generic line, so the note never shows empty.
        NoteLine(v.message.ifBlank { "Couldn't check the backups. Try again." }, Lp.amber, LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { hub.check(s) },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    } else {
        TidyAnswer(c, s, v)
        ChecksCard(c, s, v)
        val bs = v.bsServer
        when {
            // The LibreBackup is out of date: offer its update, and open
            // its overview when the update dialog did not open.
            v.bsState == TidyBsState.OLD && bs != null ->
                UpdateCard(
                    c, s, "Update " + "${bs.name} to use this",
                    "This version of the LibreBackup can't tidy yet",
                    "Tidying both needs a newer LibreBackup. ${bs.name} " +
                        "updates itself; updating keeps every backup it holds.",
                    "Update ${bs.name}",
                ) {
                    // The open flag is read straight after showFor in the same click handler, so
                    // the fallback to the overview depends on showFor setting that flag before it
                    // returns.
                    c.updateAll.showFor(bs)
                    if (!c.updateAll.open) {
                        c.openSection(bs, ServerSection.OVERVIEW)
                    }
                }
            else -> KeepCard(c, s, v)
        }
        // Once the LibreBackup side is done too, show how the two match.
        if (v.bsState == TidyBsState.DONE && v.bsServer != null) {
            // Reached only with bsState DONE and a backup server set.
            MatchCard(c, s, v)
        }
    }
}

// The one-line judgement at the top of the tab, with a line that backs it up.
@Composable
private fun TidyAnswer(c: Controller, s: Server, v: TidyView?) {
    val hub = c.tidy
    val now: Long = c.p.now()
    val bs = v?.bsServer
    // WAITING counts as still checking only when a backup server is set and neither the view's
    // message nor the backup message has text; once either has text, the card moves on to a
    // verdict.
    val checking = v == null || v.core == null ||
        v.bsState == TidyBsState.WORKING ||
        (v.bsState == TidyBsState.WAITING && bs != null &&
            v.message.isBlank() && v.bsMessage.isBlank())
    val old = v?.bsState == TidyBsState.OLD
    // blocked is looked up only once a view exists; when it has text, that text becomes the
    // subtitle of the not-ready verdict.
    val blocked = if (v != null) hub.blocked(s.id) else null

    // Checking beats an outdated backup server, which beats v.safe; anything else, including a
    // null safe, is amber.
    val tone = when {
        checking -> Lp.muted
        old -> Lp.muted
        v?.safe == true -> Lp.green
        else -> Lp.amber
    }
    // newestTime is in seconds and now in milliseconds. A backup 23 hours old gives 82,800,000 <
    // 86,400,000 and counts as fresh; one 25 hours old does not, and a missing time is never
    // fresh.
    val fresh = v?.core?.newestTime?.let { now - it * 1000 < 86_400_000L } == true
    val title = when {
        checking -> "Checking your backups…"
        old -> "Can't tidy both yet"
        // With a backup server this reads "Both have a fresh backup"; without one it is the server
        // name plus " has a recent backup" once the newest is a day or more old.
        v?.safe == true -> (if (bs != null) "Both have " else "${s.name} has ") +
            if (fresh) "a fresh backup" else "a recent backup"
        else -> "Not safe to tidy yet"
    }
    val sub = when {
        // While checking, the subtitle follows progress: before the local result exists it talks
        // about this server, and after that about the backup server.
        checking ->
            if (v?.core == null) "Looking at the newest backup here"
            else "Now the same backup on ${bs?.name}"
        old -> "${bs?.name} needs an update first"
        v?.safe == true ->
            "Checked " + Fmt.ago(v.checkedAt, now) + " · safe to tidy"
        else -> blocked ?: "Something didn't check out"
    }
    PageState(null, title, sub, tone)
}

/**
 * Shows the rows from checkLines in one card; the subtitle says "three" when the backup server row
 * is present and "two" otherwise, matching the rows below.
 */
@Composable private fun ChecksCard(c: Controller, s: Server, v: TidyView?) {
  val lines = checkLines(c, s, v)
  LpCard {
    CardTitle(
      LpIcons.checkCircle, "Checked first",
      "Nothing is removed unless all ${if (lines.size == 3) "three" else "two"} pass",
    ) { }
    lines.forEachIndexed { i, row ->
      EntryBox(i == 0) {
        CheckRow(
          name = row.title, detail = row.line,
          tone = row.tone, waiting = row.working, step = row.n,
        )
      }
    }
  }
}

/**
 * The check rows shown on the checks card, numbered 1..n in the order they
 * run. The row for the copy on the backup server appears only when one is
 * set, so there are always two or three rows.
 */
private fun checkLines(c: Controller, s: Server, v: TidyView?): List<CheckLine> {
  // Now and the zone offset are taken once, so every row formats its times against the same
  // instant.
  val nowMs = c.p.now()
  val offMs = tz(c)
  val core = v?.core
  val peer = v?.bsServer?.name
  val lines = ArrayList<CheckLine>(3)
  // Rows are numbered as they are added, so without a backup server the restore row is number 2
  // rather than 3.
  var step = 1

  // 1 - newest backup here
  lines += when {
    // No local result yet: a grey row with its working flag set, which CheckRow draws as a spinner
    // instead of a number.
    core == null -> CheckLine(
      MoveTone.GREY, "Newest backup here", "Looking…", step, true,
    )
    // A passing result lists the newest time, the app count when above zero and "opened and read",
    // for example "Today 09:15 · 1 app · opened and read"; takeIf drops a zero count.
    core.pass -> CheckLine(
      MoveTone.GREEN,
      "Newest backup here",
      listOfNotNull(
        core.newestTime?.let { tidyTime(it, nowMs, offMs) },
        core.newestApps.takeIf { it > 0 }
          ?.let { "$it ${if (it == 1) "app" else "apps"}" },
        "opened and read",
      ).joinToString(" · "),
      step,
    )
    // The branches are tested in order, so every branch after this one knows newestTime is
    // non-null; the restore branch below relies on that for its !!.
    core.newestTime == null -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "No backup was found on ${s.name}",
      step,
    )
    // With a time but an unread backup, the check's own reason is preferred over the default text.
    !core.newestRead -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "The newest backup couldn't be opened and read",
      step,
    )
    // The newest backup was read; only the restore failed, so this row stays green.
    core.restorePass == false -> CheckLine(
      MoveTone.GREEN,
      "Newest backup here",
      listOfNotNull(core.newestTime!!.let { tidyTime(it, nowMs, offMs) }, "opened and read")
        .joinToString(" · "),
      step,
    )
    else -> CheckLine(
      MoveTone.AMBER,
      "Newest backup here",
      core.why ?: "The newest backup is too old",
      step,
    )
  }
  step++

  // 2 - the same backup on the backup server, only when one is set
  if (v != null && v.bsServer != null) {
    val name = "Same backup on ${peer}"
    // The row's colour and text follow the backup server's state; only DONE reads v.bs, which must
    // be set whenever that state is reached.
    lines += when (v.bsState) {
      TidyBsState.WORKING -> CheckLine(
        MoveTone.GREY, name, "Asking ${peer}…", step, true,
      )
      // A passing copy shows its arrival time with "Today " removed, so it reads "Arrived 09:20"
      // for today but "Arrived Yesterday 23:50" for the day before.
      TidyBsState.DONE -> v.bs!!.let { b ->
        if (b.pass) CheckLine(
          MoveTone.GREEN,
          name,
          listOfNotNull(
            b.newestTime?.let { "Arrived ${tidyTime(it, nowMs, offMs).removePrefix("Today ")}" },
            "opened and read",
          ).joinToString(" · "),
          step,
        ) else CheckLine(
          MoveTone.AMBER,
          name, b.why ?: "The copy on ${peer} didn't pass its check",
          step,
        )
      }
      TidyBsState.OLD -> CheckLine(
        MoveTone.GREY,
        name, "Update ${peer} to check this",
        step,
      )
      // A blank bsMessage falls back to saying the backup server couldn't be asked.
      TidyBsState.FAILED -> CheckLine(
        MoveTone.AMBER,
        name, v.bsMessage.ifBlank { "$peer couldn't be asked" },
        step,
      )
      // Any other state: the view's message, or when this check runs.
      else -> CheckLine(
        MoveTone.GREY,
        name, v.message.ifBlank { "Checked after the newest backup here" },
        step,
      )
    }
    // Advanced only when the row was added, which keeps the numbers consecutive.
    step++
  }

  // 3 - a file actually restores
  lines += if (core == null) CheckLine(
    MoveTone.GREY,
    "A file restores", "One file from each app put back in a test folder",
    step,
  ) else when (core.restorePass) {
    true -> CheckLine(
      MoveTone.GREEN,
      "A file restores", "One file from each app put back in a test folder",
      step,
    )
    // Up to three failed names are listed, with an ellipsis when there are more: ["a","b","c","d"]
    // gives "Didn't restore: a, b, c…". An empty list turns into null, so the check's reason is
    // used, then the default line.
    false -> CheckLine(
      MoveTone.AMBER,
      "A file restores",
      core.restoreFailed.ifEmpty { null }
        ?.let { "Didn't restore: ${it.take(3).joinToString(", ")}${if (it.size > 3) "…" else ""}" }
        ?: core.why ?: "A file couldn't be put back",
      step,
    )
    // No restore result yet.
    null -> CheckLine(
      MoveTone.GREY,
      "A file restores", "Tried once the newest backup reads",
      step,
    )
  }
  return lines
}

// Card for picking what one server keeps, with its tidy plans, note and tidy button.
@Composable
private fun KeepCard(c: Controller, s: Server, v: TidyView) {
    // Every figure on this card comes from the hub by server id; the card holds none of them
    // itself.
    val hub = c.tidy
    val k = hub.keepOf(s.id)
    val bsName = v.bsServer?.name
    val blocked = hub.blocked(s.id)
    val total = hub.totalFrees(s.id)
    // nothing needs both an unblocked server and zero removals. A blocked server with zero
    // removals still gets a "Tidy …" label, but the button is disabled in both cases.
    val nothing = blocked == null && hub.removes(s.id) == 0
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.clock, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // the object this card is about; TalkBack jumps heading to heading
                Text("Keep", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
                Text("The newest is always kept", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            // Options come from TidyCli.KEEPS, each with its words and hint; the chip cannot be
            // opened while a tidy is running for this server.
            ChoiceChip(
                name = "Keep",
                shown = TidyCli.keepWords(k),
                current = k,
                options = TidyCli.KEEPS.map { Triple(it, TidyCli.keepWords(it), TidyCli.keepHint(it)) },
                enabled = !hub.tidying(s.id),
                onPick = { hub.setKeep(s, it) },
            )
        }
        // Both plan rows share one planning flag, so each shows its working text while it has no
        // plan and the flag is set.
        PlanRow(hub, "This server", hub.corePlans[s.id], first = true, working = hub.planning[s.id] == true)
        if (bsName != null && v.bsState == TidyBsState.DONE) {
            // The backup server's plan row appears only once its check is DONE.
            PlanRow(hub, bsName, hub.bsPlans[s.id], first = false,
                working = hub.planning[s.id] == true)
        }
        Spacer(Modifier.height(Spacing.rowGap + 4.dp))
        // Disabled while blocked or when nothing would be removed.
        val label = when {
            // The size suffix is added only when the total is above zero; the label then reads,
            // for example, "Tidy both · " followed by TidyCli.words(total).
            nothing -> "Nothing to remove"
            bsName != null -> "Tidy both" +
                    (if (total > 0) " · ${TidyCli.words(total)}" else "")
            else -> "Tidy this server" +
                    (if (total > 0) " · ${TidyCli.words(total)}" else "")
        }
        // Tapping only sets the confirm flag; removal starts from the confirm sheet below.
        PillButton(label, icon = LpIcons.sparkle,
            onClick = { hub.confirm[s.id] = true },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            enabled = blocked == null && !nothing)
    }
    hub.notes[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    // The sheet stays up while the flag is true. Its close callback removes the flag, and
    // confirming calls close before apply.
    if (hub.confirm[s.id] == true) {
        TidyConfirm(c, s, v) { hub.confirm.remove(s.id) }
    }
}

// One row of the tidy plan list: the plan's name, a summary line and the space it frees.
@Composable
private fun PlanRow(hub: TidyHub, name: String, p: TidyPlan?, first: Boolean, working: Boolean) {
    EntryBox(first) { Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            val summary =
                when {
                    // A missing plan reads as in progress while working is true, and as a failure
                    // otherwise.
                    p == null -> if (working) "Working out what goes…" else "Couldn't work it out"

                    // Plans that remove nothing show only the current copy count; others show the
                    // count now, an arrow and p.after.
                    p.removes == 0 -> "${TidyCli.copies(p.copies)} now · nothing to remove"

                    else -> "${TidyCli.copies(p.copies)} now → ${p.after}"
                }

            Text(summary, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }

        // The freed size appears only for plans that remove something, with "about " added when
        // the plan marks it as an estimate.
        if (p != null && p.removes > 0) {
            Spacer(Modifier.width(8.dp))

            Text(
                "frees ${if (p.estimate) "about " else ""}${TidyCli.words(p.freesBytes)}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Lp.strong,
            )
        }
    } }
}

/**
 * Confirm sheet summing up what goes from this server and, when one is set, the backup server; yes
 * closes the sheet first and then calls hub.apply, and no only closes it.
 */
@Composable
private fun TidyConfirm(c: Controller, s: Server, v: TidyView, close: () -> Unit) {
  val hub = c.tidy
  val k = hub.keepOf(s.id)
  val cp = hub.corePlans[s.id]
  val bp = hub.bsPlans[s.id]
  val both = v.bsServer != null
  val where = if (both) "this server and on ${v.bsServer!!.name}" else "this server"
  // Keep codes other than "newest" and "7d" are worded as the 30-day rule.
  val rule = when (k) {
    "newest" -> "Keeps only the newest backup on $where."
    "7d" -> "Keeps the last 7 days on $where."
    else -> "Keeps the last 30 days on $where."
  }
  val removed = hub.removes(s.id)
  // Copies left after tidying, with duplicates dropped: core 3 and backup 5 gives "3 and 5
  // copies", both 3 gives TidyCli.copies(3), and no plans falls back to TidyCli.copies(1).
  val left = listOfNotNull(cp?.after, bp?.after).distinct()
  val kept = if (left.size > 1) "${left.joinToString(" and ")} copies"
  else TidyCli.copies(left.firstOrNull() ?: 1)
  // A kept-from time of 0 means there is none to show.
  val from = cp?.keptFrom?.takeIf { it > 0 }?.let { tidyTime(it.toLong(), c.p.now(), tz(c)) }
  val word = if (both) "Tidy both" else "Tidy this server"
  // A count of 1 takes "is" and any other count "are"; the size comes from hub.totalFrees for the
  // whole tidy.
  ConfirmSheet(
    title = if (both) "Tidy both?" else "Tidy this server?",
    line = rule + " " + plural(removed, "older copy", "older copies") + " " +
        (if (removed == 1) "is" else "are") + " removed for good, " +
        TidyCli.words(hub.totalFrees(s.id)) + ".",
    yes = word,
    no = "Cancel",
    onYes = { close(); hub.apply(s) },
    onNo = close,
    icon = LpIcons.sparkle,
  ) {
    EntryBox {
      Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        FactLine("You'll keep", kept, Lp.ink)
        FactLine("Servers", if (both) "both" else "this server", Lp.ink)
        FactLine("Choice", k, Lp.ink)
        if (from != null) FactLine("Kept from", from.toString(), Lp.ink)
      }
    }
    EntryBox {
      // With the newest-only choice or no kept-from time, the note says nothing outside the
      // backups folder is touched; otherwise it names the cutoff time.
      Text(
        if (k == "newest" || from == null) "Nothing outside the backups folder is touched."
        else "Copies from before $from are removed.",
        style = MaterialTheme.typography.bodyMedium, color = Lp.ink,
      )
    }
  }
}

@Composable
private fun FactLine(label: String, value: String, tone: Color) {
  // The label takes the remaining width, so the value sits at the right edge in bold 12 sp in the
  // given tone.
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, style = MaterialTheme.typography.bodyMedium, color = Lp.ink, modifier = Modifier.weight(1f))
    Spacer(Modifier.width(8.dp))
    Text(value, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = tone, textAlign = TextAlign.End)
  }
}

/**
 * A switch that applies the same tidy to the backup server; when it is on, a row below sums up
 * that server's plan.
 */
@Composable
private fun MatchCard(c: Controller, s: Server, v: TidyView) {
  val hub = c.tidy
  // A server with no entry in matchOn reads as off.
  val on = hub.matchOn[s.id] == true
  LpCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("Match tidy on the other server", style = MaterialTheme.typography.titleSmall, color = Lp.ink)
        Text(
          if (v.bsServer != null) "Applies this tidy to the other server too, in the same move."
          else "Add a second server and this tidies it in the same move.",
          style = MaterialTheme.typography.bodyMedium, color = Lp.mute,
        )
      }
      Spacer(Modifier.width(10.dp))
      // The toggle asks for the opposite of what is shown.
      LpSwitch(on, { hub.setMatch(s, !on) })
    }
    if (on && v.bsServer != null) {
      Row(
        modifier = Modifier.fillMaxWidth()
          .clip(Lp.shape)
          .background(KEY_BG)
          .border(1.dp, KEY_LINE, Lp.shape)
          .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Caption("The other server's plan")
        Spacer(Modifier.weight(1f))
        val bp = hub.bsPlans[s.id]
        // With no backup plan yet, a working caption shows instead of pills.
        if (bp == null) {
          Caption("working that one out")
        } else {
          val before = plural(bp.copies, "copy", "copies")
          if (bp.removes > 0) {
            // For a plan of 8 copies keeping 3, the first pill reads "keep 3 copies of" plus
            // plural(8, "copy", "copies"), and the second shows the 5 removals with the bytes
            // freed.
            Pill(null, "keep ${bp.after} ${if (bp.after == 1) "copy" else "copies"} of $before", "slate")
            Pill(LpIcons.broom, "${bp.removes}  ·  ${TidyCli.words(bp.freesBytes)}", "rust")
          } else {
            Pill(null, "$before · nothing to remove", "mute")
          }
        }
      }
    }
  }
}

/**
 * Shows a tidy run's steps and, once it has finished, its outcome with buttons that clear the run.
 */
@Composable
private fun ColumnScope.RunBody(c: Controller, s: Server, v: TidyView?, run: TidyRun) {
  val hub = c.tidy
  LpCard {
    // The title is "Tidying…" with a subtitle while running; once finished it is "Tidied" without
    // a failure and "Stopped" with one.
    CardTitle(LpIcons.sparkle, if (run.finished) {
      if (run.failure == null) "Tidied" else "Stopped"
    } else "Tidying…", sub = if (run.finished) {
      null
    } else "You can leave this page",)
    for ((idx, step) in run.steps.withIndex()) {
      // Each step splits into its label and state, and the state picks both a leading mark and its
      // colour.
      val (label, st) = step
      EntryBox(idx == 0) {
        Column {
          Text(
            (when (st) {
                      TidyStepState.WORKING -> "● "
                      TidyStepState.DONE -> "✓ "
                      TidyStepState.FAILED -> "✕ "
                      TidyStepState.WAIT -> "○ "
            }) + label, style = LpText.SwitchLabel,
            color = when (st) {
                      TidyStepState.DONE -> Lp.Green
                      TidyStepState.FAILED -> Lp.Red
                      TidyStepState.WORKING -> accentOn()
                      else -> Lp.Muted
            },)
        }
      }
    }
  }
  if (run.finished) {
    val ok = run.failure == null
    // Green when there is no failure, amber otherwise; chipInk picks the text colour for that
    // fill.
    val bg = if (ok) Lp.Green else Lp.Amber
    Column(Modifier.fillMaxWidth().iconBoxFill(
      bg,
      RoundedCornerShape(22.dp)
    ).padding(16.dp)) {
      Text(if (ok) "Tidied · ${TidyCli.words(run.freed)} freed" else "Tidying stopped",
      modifier = Modifier.semantics { heading() }, color = Lp.Strong, fontSize = 17.sp,
      fontWeight = FontWeight.Bold,)
      Spacer(Modifier.height(2.dp))
      // On success this is the run's kept line. On failure it is the failure text followed by the
      // amount freed so far, or " · nothing was removed" when run.freed is 0.
      Text(
        if (ok) run.kept else
          "${run.failure ?: ""}" +
            if (run.freed > 0) " · ${TidyCli.words(run.freed)} freed so far" else
              " · nothing was removed", color = chipInk(bg, Look.palette), fontSize = 13.sp,
      )
    }
    // Every button here removes the run before acting, so after "Check again" TidyBody falls back
    // to the view's cards.
    if (ok) {
      PillButton("Done", LpIcons.check, { hub.runs.remove(s.id); c.goBack() },
        Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    } else ButtonRow(listOf(
      Btn("Check again", LpIcons.refresh, PillStyle.PRIMARY) { hub.runs.remove(s.id); hub.check(s) },
      Btn("Done", LpIcons.check, PillStyle.POSITIVE) { hub.runs.remove(s.id); c.goBack() },
    ))
  }
}

/**
 * Log card showing the last 30 lines of tidy output, each coloured by how it starts or what it
 * contains, with an optional progress bar.
 */
@Composable
private fun Term(lines: List<String>, progress: Float?, note: String) {
  LpCard {
    CardTitle(LpIcons.terminal, "tidy", sub = note)
    Column(
      Modifier.fillMaxWidth().iconBoxFill(Lp.cardBorder, RoundedCornerShape(20.dp))
        .padding(vertical = 2.dp).padding(14.dp),
    ) {
      // takeLast keeps the newest 30 lines; shorter logs are shown whole.
      val shown = lines.takeLast(30)
      if (shown.isEmpty()) {
        Text("waiting for the box…", style = LpText.Mono, color = Lp.Muted)
      } else shown.forEachIndexed { i, ln ->
        Text(
          ln, style = LpText.MonoSm, lineHeight = 17.sp,
          color = when {
            "freed" in ln && ("Reclaimed" in ln || ln.startsWith("===")) -> accentOn()
            // The tests run top to bottom: a "===" line that mentions "freed" already took the
            // accent above, before the later "===" rule could make it strong. Lines starting "< "
            // or "> " are red.
            ln.startsWith("< ") || ln.startsWith("> ") -> Lp.Red
            ln.startsWith("!") -> Lp.Red
            // Lines starting with two spaces and "*" are amber.
            ln.startsWith("  *") -> Lp.Amber
            "Tidying" in ln || ln.startsWith("===") -> Lp.Strong
            else -> Lp.Muted
          },
        )
        // Spacers go only between lines, not after the last one.
        if (i < shown.lastIndex) Spacer(Modifier.height(2.dp))
      }
      if (progress != null) TermBar(progress, Modifier.padding(top = 12.dp))
    }
  }
}

/**
 * Shared by the OLD phase prompt and the outdated backup server prompt; go runs when the
 * full-width button is tapped.
 */
@Composable
private fun UpdateCard(c: Controller, s: Server, title: String, sub: String, info: String, action: String, go: () -> Unit) {
    LpCard {
        // The info text is shown in the title's trailing slot.
        CardTitle(LpIcons.update, title, sub) { LpInfoBox("Info", info) }
        Spacer(Modifier.height(Dim.headerGap))
        // Full-width POSITIVE button.
        PillButton(action, LpIcons.update, go, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/**
 * Generic labelled-pill picker. A coloured chip shows the current [shown] remark; tapping it opens
 * a lightweight menu.
 */
@Composable
fun <T> ChoiceChip(
    name: String,
    shown: String,
    current: T,
    options: List<Triple<T, String, String?>>,
    enabled: Boolean,
    onPick: (T) -> Unit,
) {
    // The open state is remembered per chip and set back to false on dismiss or after a pick.
    val open = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)
    Box {
        Row(
            modifier = Modifier
                .heightIn(min = 34.dp)
                .iconBoxFill(Lp.cyan, shape)
                .semantics {
                    contentDescription = name
                    stateDescription = shown
                }
                .clickable(enabled = enabled, role = Role.Button) { open.value = true }
                .padding(start = 12.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(shown, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Lp.strong, maxLines = 1)
            // Tinted with the chip's ink colour so it stays legible on the cyan fill.
            Icon(
                imageVector = LpIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = chipInk(Lp.cyan, Look.palette),
            )
        }
        LpDropdownMenu(
            expanded = open.value,
            onDismiss = { open.value = false },
        ) {
            // Each option is compared with current using ==; the match is bold and gets a check
            // mark, and a click closes the menu before calling onPick.
            options.forEach { (v, label, hint) ->
                // Each row shows the label with its hint; the picked option is marked with a check.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                label,
                                fontWeight = if (v == current) FontWeight.Bold else FontWeight.Normal,
                                color = Lp.strong,
                            )
                            // A null or blank hint leaves out the second line.
                            if (!hint.isNullOrBlank()) {
                                Text(hint, fontSize = 12.sp)
                            }
                        }
                    },
                    onClick = { open.value = false; onPick(v) },
                    trailingIcon = {
                        if (v == current) {
                            Text("✓", color = Lp.strong, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                    },
                )
            }
        }
    }
}

/** The "Tidy backups" card, which opens the backup tidy screen for [s].
 * Renders nothing when the server cannot be tidied. */
@Composable
fun TidyBackupsCard(c: Controller, s: Server) {
    // Nothing renders when the hub says the server cannot be opened.
    if (!c.tidy.canOpen(s)) return
    // The server that holds this server's backups, if any.
    val sourceState = c.backupServers.sourceFor(s)
    val source = sourceState?.first
    LpCard {
        CardTitle(
            icon = LpIcons.sparkle,
            title = "Tidy backups",
            sub = "Remove old copies safely"
        ) {
            // The source's name appears only when a source exists and is a different server from
            // s.
            if (source != null && source != s) Text(source.name)
        }
        Spacer(Modifier.height(Dim.headerGap))
        PillButton(
            text = "Tidy backups",
            icon = LpIcons.sparkle,
            onClick = { c.tidy.open(s) },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY
        )
    }
}

/** The accent of the current look, for what is running now. */
private fun accentOn(): Color = Look.palette.accent

// The inset look of the other server's plan row.
private val KEY_BG: Color get() = Skin.inset
/**
 * Custom getters read Skin on each access, so these colours follow whatever Skin returns at draw
 * time rather than a value fixed once.
 */
private val KEY_LINE: Color get() = Skin.insetEdge

/** One "checked first" row: a mark in the check's tone (its number, or a spinner while it
 *  waits), then what was checked and what was found. */
@Composable
private fun CheckRow(name: String, detail: String, tone: MoveTone, waiting: Boolean, step: Int) {
  // Each tone maps to its colour, with GREY using the muted one.
  val color = when (tone) {
    MoveTone.GREEN -> Lp.green
    MoveTone.AMBER -> Lp.amber
    MoveTone.RED -> Lp.red
    MoveTone.GREY -> Lp.muted
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The 28 dp circle is filled in the tone's colour and holds a spinner while waiting, otherwise
    // the step number.
    Box(Modifier.size(28.dp).iconBoxFill(color, CircleShape), contentAlignment = Alignment.Center) {
      if (waiting) CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
      else Text("$step", style = MaterialTheme.typography.labelMedium, color = color)
    }
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(name, style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
      Text(detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
  }
}

/** A small chip for the other server's plan, tinted by its tone name. */
@Composable
private fun Pill(icon: ImageVector?, text: String, tone: String) {
  // Unknown tone names, such as "mute", fall back to the faint colour.
  MetaChip(text, icon, color = when (tone) {
    "rust" -> Lp.orange
    "slate" -> Lp.muted
    else -> Lp.faint
  })
}

/** The tidy log's progress bar, from 0 to 1. */
@Composable
private fun TermBar(progress: Float, modifier: Modifier) {
  // Values outside 0..1 are clamped, so 1.3 draws a full bar and -0.2 an empty one.
  LinearProgressIndicator(
    progress = { progress.coerceIn(0f, 1f) },
    modifier = modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
    color = accentOn(),
    trackColor = Lp.cardBorder,
  )
}
