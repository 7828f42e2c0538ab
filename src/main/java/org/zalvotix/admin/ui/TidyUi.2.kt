package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyPhase
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

@Composable
internal fun ColumnScope.TidyBody(c: Controller, s: Server, v: TidyView?) {
    val hub = c.tidy
    val run = hub.runs[s.id]
    // A run outranks everything below, except on an old ZalvoTix:
    // there the card has to be the one that says update.
    val holds = run != null && v?.phase != TidyPhase.OLD
    if (holds) {
        // holds is only true when run is non-null, so the assertion cannot throw here.
        RunBody(this, c, s, v, run!!)
    } else if (v == null || v.phase == TidyPhase.CHECKING) {
        // Not back yet - say it, give the checks somewhere to be, and
        // leave the rest for when they land.
        TidyAnswer(c, s, null)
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
        // A failure with a blank message still gets a line to read.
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
                    c.updateAll.showFor(bs)
                    // showFor does not always open the dialog; when it stays shut, the overview
                    // gives the button a visible result.
                    if (!c.updateAll.open) {
                        c.openSection(bs, ServerSection.OVERVIEW)
                    }
                }
            else -> KeepCard(c, s, v)
        }
        // Once the LibreBackup side is done too, show how the two match.
        if (v.bsState == TidyBsState.DONE && v.bsServer != null) {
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
    // Still checking while this server's newest backup is unknown, while the LibreBackup is
    // working, or while it waits with no message on either side to explain the wait.
    val checking = v == null || v.core == null ||
        v.bsState == TidyBsState.WORKING ||
        (v.bsState == TidyBsState.WAITING && bs != null &&
            v.message.isBlank() && v.bsMessage.isBlank())
    val old = v?.bsState == TidyBsState.OLD
    // The blocking reason is only looked up once a view exists; with none, the card says it is
    // still checking.
    val blocked = if (v != null) hub.blocked(s.id) else null

    val tone = when {
        checking -> Lp.muted
        old -> Lp.muted
        v?.safe == true -> Lp.green
        else -> Lp.amber
    }
    // newestTime is in seconds and now in milliseconds, so it is scaled by 1000. Fresh means under
    // 24 hours (86,400,000 ms) old: a backup from 2 hours ago is fresh, one from 30 hours ago is
    // only recent.
    val fresh = v?.core?.newestTime?.let { now - it * 1000 < 86_400_000L } == true
    val title = when {
        checking -> "Checking your backups…"
        old -> "Can't tidy both yet"
        v?.safe == true -> (if (bs != null) "Both have " else "${s.name} has ") +
            if (fresh) "a fresh backup" else "a recent backup"
        else -> "Not safe to tidy yet"
    }
    val sub = when {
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
