/*
 * Builds the per-server tool pages with Jetpack Compose. ServerToolScreen finds the server by id
 * on the Controller, takes the header title and icon from the tool string, and passes the
 * scrolling body to the body composable for that tool. The check, sign-in and repair bodies read
 * per-server results from the controller's tools hub (checks, logins, repairs). They start the
 * hub's calls from a remembered coroutine scope and draw whatever phase the hub holds for that
 * server. Leaving a page, by back or by disposal, calls the hub's leave methods so that tool's
 * state is dropped. The two cards at the end are entry rows that open a tool only when the server
 * qualifies.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.LoginPhase
import org.zalvotix.admin.app.MachinePhase
import org.zalvotix.admin.app.RepairPhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

/** The title for each tool. Body and icon are chosen by which tool it is. */
fun toolTitle(tool: String): String = when (tool) {
    "relay" -> "LibreConnect relay"
    "precheck" -> "Check this machine"
    "access" -> "How it is reached"
    "disconnect" -> "Disconnect"
    "panel-login" -> "Control panel sign-in"
    "panel-repair" -> "Repair the control panel"
    else -> "Server"
}

/**
 * Any tool without its own case, "disconnect" included, falls back to the link icon, the same one
 * the relay uses.
 */
private fun toolIcon(tool: String): ImageVector = when (tool) {
    "relay" -> LpIcons.link
    "precheck" -> LpIcons.search
    "access" -> LpIcons.lock
    "panel-login" -> LpIcons.key
    "panel-repair" -> LpIcons.wrench
    else -> LpIcons.link
}

/**
 * Needs the server to still be in c.servers. If no server matches serverId, it sets the
 * controller's screen to Home and draws nothing for this pass.
 */
@Composable
fun ServerToolScreen(c: Controller, serverId: String, tool: String) {
    // A stale id or an empty server list gives null here.
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }

    // Leaving a tool drops its state for this server, whether by tapping back
    // or by the page going away.
    val leave: () -> Unit = {
        when (tool) {
            "access" -> c.backupAccess.leave(server)
            "panel-login" -> c.tools.leaveLogin(server)
            "disconnect" -> c.backupAccess.resetDisconnect()
            "panel-repair" -> c.tools.leaveRepair(server)
        }
    }
    // Keyed on serverId and tool, so onDispose runs when either key changes or the page leaves
    // composition. It runs the leave lambda captured when the effect started, so cleanup targets
    // the server and tool that were open.
    DisposableEffect(serverId, tool) { onDispose { leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(toolTitle(tool), server.name, {
                // The back tap clears state before navigating. When the page is then removed,
                // onDispose runs leave a second time.
                leave()
                c.goBack()
            }, toolIcon(tool))
            // weight(1f) gives the body the height left under the header, which gives
            // verticalScroll a bounded pane to scroll in.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // These tool strings are the same keys as in toolTitle and toolIcon. An unknown
                // tool gets the "Nothing here" state and no body.
                when (tool) {
                    "access" -> AccessBody(c, server)
                    "precheck" -> PrecheckBody(c, server)
                    "relay" -> RelayBody(c, server)
                    "panel-login" -> PanelLoginBody(c, server)
                    "disconnect" -> DisconnectBody(c, server)
                    "panel-repair" -> PanelRepairBody(c, server)
                    else -> PageState(null, "Nothing here", "This page isn't known.", Lp.amber)
                }
            }
        }
    }
}

/** The steps a tool reports, in a card. Nothing is shown when there are none. */
@Composable
fun ColumnScope.ToolSteps(steps: List<LinkStep>, title: String = "Steps") {
    // Returning early means an empty list leaves no empty card behind.
    if (steps.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.checkCircle, title, null)
        Spacer(Modifier.height(Dim.headerGap))
        // Only index 0 is passed first = true, so each following entry is drawn as a continuation
        // of the list.
        steps.forEachIndexed { i, st ->
            EntryBox(first = i == 0) {
                // Tint and icon are picked separately. A working step gets a cyan tint with the
                // default icon, and any other state gets both defaults.
                val tint = when (st.state) {
                    LinkStep.State.DONE -> Lp.green
                    LinkStep.State.FAILED -> Lp.red
                    LinkStep.State.WORKING -> Lp.cyan
                    else -> Lp.faint
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        when (st.state) {
                            LinkStep.State.DONE -> LpIcons.check
                            LinkStep.State.FAILED -> LpIcons.warn
                            else -> LpIcons.checkCircle
                        },
                        null,
                        tint = tint,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(st.title, style = MaterialTheme.typography.bodyMedium)
                }
                // The note line and its spacer appear only when the step has a non-empty note.
                if (st.note.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(st.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A small labelled button that copies [text]. */
@Composable
fun CopyChip(text: String, label: String = "Copy") {
    // The clipboard manager is read during composition and only used later, inside the click
    // handler.
    val clipboard = LocalClipboardManager.current
    // The text is copied as a plain AnnotatedString with no styling.
    ActionChip(label, LpIcons.copy) { clipboard.setText(AnnotatedString(text)) }
}

/**
 * One field. A user name is never hidden. A secret starts hidden and is shown
 * only by a tap, and the switch says what it does.
 */
@Composable
fun SecretRow(label: String, value: String, first: Boolean, secret: Boolean) {
    // Keyed on value, so a new value resets visibility to !secret. For example, after new details
    // are made, the password starts hidden again even if the old one was shown.
    var shown by remember(value) { mutableStateOf(!secret) }
    EntryBox(first = first) {
        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A hidden value always shows twelve bullets, whatever its real length.
            Text(
                if (shown) value else "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                modifier = Modifier.weight(1f),
                color = Lp.strong,
                style = MaterialTheme.typography.bodyLarge
            )
            // Rows with secret = false get no show/hide toggle, only the copy chip.
            if (secret) {
                ActionChip(if (shown) "Hide" else "Show", if (shown) LpIcons.eyeOff else LpIcons.eye) { shown = !shown }
                Spacer(Modifier.width(8.dp))
            }
            // The copy chip copies the real value even while it is hidden on screen.
            CopyChip(value)
        }
    }
}

// ===========================================================================
//  Check this machine.
// ===========================================================================

/** Checks as soon as it is opened, unless a result is already kept. */
@Composable
private fun ColumnScope.PrecheckBody(c: Controller, s: Server) {
    val hub = c.tools
    val scope = rememberCoroutineScope()

    // Runs once each time a server id enters composition. It checks only when the hub has no entry
    // for this id, so a kept result or a check already running is not started again.
    LaunchedEffect(s.id) {
        if (hub.checks[s.id] == null) hub.check(s)
    }

    val verdict = hub.checks[s.id]
    // A missing verdict and a running one look the same. The early return ends the body here, so
    // no buttons are drawn.
    if (verdict == null || verdict.phase == MachinePhase.RUNNING) {
        PageState(
            null,
            "Checking ${s.name}…",
            "Looking at memory, disk, network and ports. Nothing is changed.",
            Lp.cyan
        )
        return
    }

    when (verdict.phase) {
        MachinePhase.FAILED -> {
            PageState(null, "Couldn't check", verdict.message, Lp.amber)
            PillButton(
                "Try again", LpIcons.refresh, { scope.launch { hub.check(s) } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }

        // An unsupported machine shows one of two titles depending on whether it is installed. The
        // install button appears only when it is not installed, and it calls installAfterCheck
        // directly, without launching in the scope.
        MachinePhase.UNSUPPORTED -> {
            PageState(
                null,
                if (verdict.installed) "Can't check from here" else "Checked while it installs",
                verdict.message, Lp.cyan
            )
            if (!verdict.installed) PillButton(
                "Install ZalvoTix", LpIcons.download, { hub.installAfterCheck(s) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE
            )
        }

        else -> {
            // This branch assumes a result exists. The !! throws if the verdict has no result.
            val m = verdict.result!!
            // Failures outrank warnings. For example, fail = 0 and warn = 2 gives amber, and fail
            // = 1 gives red whatever the warnings are.
            val tone = when {
                m.fail > 0 -> Lp.red
                m.warn > 0 -> Lp.amber
                else -> Lp.green
            }
            PageState(null, m.title, m.line, tone)
            // distinct keeps groups in order of first appearance. Lines in groups [disk, net,
            // disk] make a disk card holding two lines, then a net card holding one.
            for (group in m.lines.map { it.group }.distinct()) {
                LpCard {
                    CardTitle(LpIcons.checkCircle, group, null)
                    Spacer(Modifier.height(Dim.headerGap))
                    // Any status other than fail, warn or info, "pass" included, gets the green
                    // check.
                    m.lines.filter { it.group == group }.forEachIndexed { i, l ->
                        val (glyph, colour) = when (l.status) {
                            "fail" -> LpIcons.alert to Lp.red
                            "warn" -> LpIcons.warn to Lp.amber
                            "info" -> LpIcons.infoCircle to Lp.cyan
                            else -> LpIcons.check to Lp.green
                        }
                        // A problem says what is wrong and what to do about it.
                        val said = l.message + if (l.fix.isNotBlank() && l.status != "pass") "\n${l.fix}" else ""
                        // The fix is added on its own line when it is non-blank and the status is
                        // not "pass", so "info" lines can carry a fix as well.
                        SRow(glyph, l.title, said, i == 0, colour)
                    }
                }
            }
            // If it is not installed and there are failures, only a primary re-check button shows.
            // With no failures, install is primary and a second, outlined re-check follows. An
            // installed machine gets only the re-check.
            if (!verdict.installed) {
                PillButton(
                    if (m.fail > 0) "Fix it, then check again" else "Install ZalvoTix",
                    if (m.fail > 0) LpIcons.refresh else LpIcons.download,
                    {
                        if (m.fail > 0) scope.launch { hub.check(s) } else hub.installAfterCheck(s)
                    },
                    Modifier.fillMaxWidth(),
                    if (m.fail > 0) PillStyle.PRIMARY else PillStyle.POSITIVE
                )
                if (m.fail == 0) PillButton(
                    "Check again", LpIcons.refresh, { scope.launch { hub.check(s) } },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED
                )
            } else {
                PillButton(
                    "Check again", LpIcons.refresh, { scope.launch { hub.check(s) } },
                    Modifier.fillMaxWidth(), PillStyle.PRIMARY
                )
            }
        }
    }
}

// ===========================================================================
//  Control panel sign-in.
// ===========================================================================

@Composable
private fun ColumnScope.PanelLoginBody(c: Controller, s: Server) {
    val hub = c.tools
    val scope = rememberCoroutineScope()
    // This local flag alone opens and closes the confirm sheet at the end of the body.
    var confirm by remember { mutableStateOf(false) }
    val shown = hub.logins[s.id]

    // No entry for this server means nothing has been asked for yet, so the intro and both
    // starting actions are shown.
    if (shown == null) {
        PageState(
            null,
            "The control panel's sign-in",
            "The user name and password that open ${s.name}'s control panel in a browser. " +
                "Showing them needs LibreVault open, and they are kept there.",
            Lp.cyan
        )
        PillButton(
            "Show the sign-in", LpIcons.eye, { scope.launch { hub.showLogin(s) } },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY
        )
        PillButton(
            "Make new sign-in details", LpIcons.refresh, { confirm = true },
            Modifier.fillMaxWidth(), PillStyle.OUTLINED
        )
    } else when (shown.phase) {
        // While the hub is working, only a waiting state shows and no action is offered.
        LoginPhase.WORKING -> PageState(
            null, "Asking ${s.name}…", "Nothing is shown until the server has answered.", Lp.cyan
        )

        // Retrying here calls showLogin again. Opening LibreVault is left to the user.
        LoginPhase.NEEDS_VAULT -> {
            PageState(null, "LibreVault first", shown.message, Lp.amber)
            PillButton(
                "Try again", LpIcons.refresh, { scope.launch { hub.showLogin(s) } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }

        LoginPhase.FAILED -> {
            PageState(null, "Couldn't do that", shown.message, Lp.amber)
            PillButton(
                "Try again", LpIcons.refresh, { scope.launch { hub.showLogin(s) } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }

        // When the sign-in can't be shown, the only way forward offered is making new details.
        LoginPhase.CANT_SHOW -> {
            PageState(null, "It can't be shown", shown.message, Lp.amber)
            PillButton(
                "Make new sign-in details", LpIcons.refresh, { confirm = true },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }

        // Shown and newly made details share this layout. made changes the title, the subtitle,
        // the tone and whether a regenerate button follows.
        LoginPhase.SHOWN, LoginPhase.MADE -> {
            val made = shown.phase == LoginPhase.MADE
            PageState(
                null,
                if (made) "New sign-in details" else "The sign-in",
                when {
                    made -> shown.message
                    shown.from.isNotBlank() -> "From ${shown.from}."
                    shown.kept -> "Also kept in LibreVault."
                    else -> "LibreVault didn't keep a copy."
                },
                if (made && !shown.kept) Lp.amber else Lp.green
            )
            LpCard {
                CardTitle(LpIcons.key, "Sign in at ${s.name}", null)
                Spacer(Modifier.height(Dim.headerGap))
                SecretRow("User name", shown.user, first = true, secret = false)
                // A null password is shown and copied as an empty string.
                SecretRow("Password", shown.password ?: "", first = false, secret = true)
            }
            // Regenerating is offered after details are shown, not straight after new ones are
            // made.
            if (!made) {
                PillButton(
                    "Make new sign-in details", LpIcons.refresh, { confirm = true },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED
                )
            }
            // The open button needs a webUrl that is neither null nor blank.
            if (!s.webUrl.isNullOrBlank()) PillButton(
                "Open the control panel", LpIcons.external, { c.openPanel(s) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }
    }

    // loginSteps is read from the hub directly, not by server id. The steps are hidden in the
    // CANT_SHOW phase, and ToolSteps would draw nothing for an empty list anyway.
    if (hub.loginSteps.isNotEmpty() && shown?.phase != LoginPhase.CANT_SHOW) ToolSteps(hub.loginSteps)

    if (confirm) ConfirmSheet(
        "Make new sign-in details?",
        "${s.name}'s control panel gets a new user name and password. The old " +
            "ones stop working and everyone signed in to the panel is signed out. " +
            "The new ones are kept in LibreVault. Your apps, people and data aren't touched.",
        "Make new ones",
        "Cancel",
        {
            // The sheet is closed before resetLogin is launched, so it doesn't stay open while the
            // reset runs.
            confirm = false
            scope.launch { hub.resetLogin(s) }
        },
        { confirm = false },
        icon = LpIcons.refresh
    )
}

// ===========================================================================
//  Repair the control panel. The "your browser won't open https" fix: push the
//  panel back onto plain http and restart only the panel.
// ===========================================================================

@Composable
private fun ColumnScope.PanelRepairBody(c: Controller, s: Server) {
    val hub = c.tools
    val scope = rememberCoroutineScope()
    // As with sign-in, a missing entry means no repair has been started for this server.
    val shown = hub.repairs[s.id]

    if (shown == null) {
        PageState(
            null,
            "The control panel won't open?",
            "Use this if the browser refused the panel's secure (https) address. " +
                "It puts the panel back on plain http, restarts only the panel, and leaves your apps as they are.",
            Lp.cyan
        )
        PillButton(
            "Repair the control panel", LpIcons.wrench, { scope.launch { hub.repair(s) } },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY
        )
    } else when (shown.phase) {
        // IDLE is grouped with RUNNING, so an entry that hasn't started yet also shows the working
        // state.
        RepairPhase.IDLE, RepairPhase.RUNNING -> PageState(
            null, "Repairing…", "The panel restarts. This takes a moment.", Lp.cyan
        )

        RepairPhase.FAILED -> {
            PageState(null, "It didn't work", shown.message, Lp.amber)
            PillButton(
                "Try again", LpIcons.refresh, { scope.launch { hub.repair(s) } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }

        // The subtitle names only the first address. With two or more, the card below lists all of
        // them, the first included. With none, it points back to the app.
        RepairPhase.DONE -> {
            PageState(
                null,
                "The control panel is back on http",
                if (shown.addresses.isEmpty()) "Open it from the app."
                else "It opens at ${shown.addresses.first()}.",
                Lp.green
            )
            if (shown.addresses.size > 1) LpCard {
                CardTitle(LpIcons.globe, "Addresses", null)
                Spacer(Modifier.height(Dim.headerGap))
                shown.addresses.forEachIndexed { i, a -> SRow(LpIcons.globe, a, null, i == 0) }
            }
            if (!s.webUrl.isNullOrBlank()) PillButton(
                "Open the control panel", LpIcons.external, { c.openPanel(s) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY
            )
        }
    }

    // Always called. ToolSteps itself hides the card when repairSteps is empty.
    ToolSteps(hub.repairSteps)
}

// ===========================================================================
//  The tool cards. One navigation row per tool, each opening its own page.
// ===========================================================================

/** Shown only for a server reached over SSH that has the panel tools and isn't a paired member. */
@Composable
fun ControlPanelCard(c: Controller, s: Server) {
    // A null paired counts as not a member. The card also needs SSH and the hub's panel tools, and
    // any single failing condition hides it.
    if (s.paired?.isMember == true || !c.hasSsh(s) || !c.tools.hasPanelTools(s)) return
    LpCard {
        CardTitle(LpIcons.home, "Control panel", "Its sign-in, and what to do when it won't open")
        Spacer(Modifier.height(Dim.headerGap))
        // Each row passes a tool string that ServerToolScreen switches on.
        NavRow(
            LpIcons.key, "Sign-in details", "Show them, or make new ones",
            onClick = { c.tools.open(s, "panel-login") }, first = true
        )
        NavRow(
            LpIcons.wrench, "Repair the control panel", "If the browser refused its secure address",
            onClick = { c.tools.open(s, "panel-repair") }
        )
        NavRow(
            LpIcons.search, "Check this machine", "Memory, disk, network and ports",
            onClick = { c.tools.open(s, "precheck") }
        )
    }
}

/**
 * Shown only when the relay is installed on this server and the server is reached over SSH. Its
 * one row opens the "relay" tool.
 */
@Composable
fun RelayCard(c: Controller, s: Server) {
    if (!c.relay.installed(s) || !c.hasSsh(s)) return
    LpCard {
        CardTitle(LpIcons.link, "LibreConnect relay", "Join codes, the servers using it, its limits")
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(
            LpIcons.link, "Manage the relay", "Make a join code, pause or remove a server",
            onClick = { c.tools.open(s, "relay") }, first = true
        )
    }
}
