/*
 * Compose screens for joining Vaultwarden and LibreVault on one server, all driven by the
 * Controller's vaultJoin hub. The overview card polls the hub for this server's status and offers
 * the join. Its button calls ask. A confirm dialog is drawn only while the hub holds an asking
 * server, and its Join button calls start. The join page shows the hub's current run when that run
 * belongs to the page's server. Leaving the page, by its back action, its Done button or its
 * disposal, calls the hub's leave.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.VaultJoinRun
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Offers to join Vaultwarden and the server's own LibreVault server into one, and
 * shows each step being made.
 *
 * The card appears in the server's overview section when the hub offers the join.
 */
@Composable
fun VaultJoinCard(c: Controller, s: Server) {
    // The hub is read from the controller on each composition. Every call below goes through this
    // one object.
    val hub = c.vaultJoin
    // Look again whenever we land here with the server online, and keep checking
    // once a minute only until the hub has a status for this server.
    LaunchedEffect(s.id, c.reach[s.id]) {
        // The effect is keyed on the server id and its reach. A change in reach cancels and
        // relaunches it, so polling starts again once the server comes online and does nothing
        // while it is not.
        if (c.reach[s.id] != Reach.ONLINE) return@LaunchedEffect
        while (hub.status[s.id] == null) {
            hub.check(s)
            // The wait comes only when the check still left no status. For example, if the first
            // check finds nothing, it waits 60 seconds; if the second check records a status, the
            // loop ends at once.
            if (hub.status[s.id] == null) delay(60_000)
        }
    }
    // The effect above is called before this return, so polling continues even when another
    // section is open or the join is not offered.
    if (c.section != ServerSection.OVERVIEW || !hub.offered(s)) return
    LpCard {
        CardTitle(LpIcons.libreVault, "Join your two vaults", "Passwords in one place")
        IconRow(LpIcons.check, Lp.green,
            "Every password and key ends up in one place, with automatic backup copies.")
        IconRow(LpIcons.key, Lp.cyan,
            "The browser extension and the phone app ask for your master password once afterwards.")
        Spacer(Modifier.height(Dim.headerGap))
        PillButton("Join your two vaults so everything is in LibreVault", LpIcons.libreVault,
            { hub.ask(s) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

@Composable
fun VaultJoinAsk(c: Controller) {
    // When the hub holds no server to ask about, nothing is drawn. The server captured here is the
    // one passed to start.
    val s = c.vaultJoin.asking ?: return
    LpDialog(
        "Join your two vaults?",
        { c.vaultJoin.dismiss() },
        {
            PillButton("Join", LpIcons.check, { c.vaultJoin.start(s) }, style = PillStyle.PRIMARY)
        }
    ) {
        Facts(
            "Vaultwarden and the LibreVault server on ${s.name} are backed up first, then " +
            "stopped for a moment while they are joined. Vaultwarden's address keeps " +
            "working. If anything fails everything is put back. Nothing is deleted."
        )
    }
}

/**
 * A page of its own for one server's join, showing the run for that server.
 *
 * Goes home if the server is gone, and leaves the hub when the page goes away.
 */
@Composable
fun VaultJoinScreen(c: Controller, serverId: String) {
    val s = c.servers.firstOrNull { it.id == serverId }
    // A server id that is no longer in the list sends the app home and renders nothing for this
    // page.
    if (s == null) { c.screen = Screen.Home; return }
    val hub = c.vaultJoin
    // Keyed on serverId, so the hub's leave also runs if the page is recomposed for a different
    // server. The header's back action calls leave itself before goBack.
    DisposableEffect(serverId) { onDispose { hub.leave() } }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Join your two vaults", s.name, { hub.leave(); c.goBack() },
                LpIcons.libreVault)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(
                    horizontal = Spacing.pagePadding,
                    vertical = 12.dp
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // A run that belongs to another server is treated as no run, which shows the
                // "Nothing is happening" state.
                VaultJoinBody(c, hub.run?.takeIf { it.serverId == serverId })
            }
        }
    }
}

@Composable
fun ColumnScope.VaultJoinBody(c: Controller, run: VaultJoinRun?) {
    if (run == null) {
        // No run for this server: say so and offer a way back.
        PageState(
            null,
            "Nothing is happening",
            "Open a server that has Vaultwarden and the LibreVault server to join them.",
            Lp.cyan
        )
        PillButton("Done", LpIcons.check, { c.goBack() }, Modifier.fillMaxWidth(),
            PillStyle.POSITIVE)
        return
    }

    // The when has no else branch, so it must name every Outcome. NONE means the run is still in
    // progress and uses fixed text. Every other outcome shows the run's own message under its
    // title.
    val (tint, title, message) = when (run.outcome) {
        VaultJoinRun.Outcome.NONE -> Triple(Lp.cyan,
            "Joining your two vaults…",
            "The passwords on ${run.serverName} are being joined. If anything fails, " +
            "everything goes back. Nothing is deleted.")
        VaultJoinRun.Outcome.DONE -> Triple(Lp.green,
            "Your two vaults are joined", run.message)
        VaultJoinRun.Outcome.ALREADY -> Triple(Lp.green,
            "Already joined", run.message)
        VaultJoinRun.Outcome.ROLLED_BACK -> Triple(Lp.amber,
            "Stopped · nothing was changed", run.message)
        VaultJoinRun.Outcome.REFUSED -> Triple(Lp.amber,
            "Not joined", run.message)
        VaultJoinRun.Outcome.OLD -> Triple(Lp.amber,
            "This server needs an update", run.message)
        VaultJoinRun.Outcome.UNKNOWN -> Triple(Lp.amber,
            "Check where it stands", run.message)
    }
    PageState(null, title, message, tint)

    if (run.steps.isNotEmpty()) {
        LpCard {
            CardTitle(
                LpIcons.list, "Steps",
                if (run.total > 0) "${run.steps.size} of ${run.total}" else "In this order"
            )
            Spacer(Modifier.height(Dim.headerGap))
            run.steps.forEachIndexed { i, step ->
                val last = i == run.steps.lastIndex
                EntryBox(i == 0) {
                    vaultJoinStep(
                        bad = last && run.finished && !run.ok,
                        working = last && run.running,
                        text = step.label
                    )
                }
            }
        }
    }

    // The sign-in hint appears only for a run that ended ok.
    if (run.ok) {
        LpCard {
            NoteLine(
                "Now open the LibreVault extension and sign in once with the master " +
                "password. It remembers what you tell it to."
            )
        }
    }
    // This card is shown only when the run reports where the earlier LibreVault data was kept.
    // That location is shown as the run gives it.
    run.keptData?.let {
        LpCard {
            NoteLine(
                "The LibreVault server's own data from before was kept in $it.",
                Lp.cyan, LpIcons.infoCircle
            )
        }
    }

    // Opening LibreVault is handed to LibreVaultNeeded.unlock with the controller.
    if (run.ok) {
        PillButton(
            "Open LibreVault", LpIcons.libreVault,
            { LibreVaultNeeded.unlock(c) },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY
        )
    }
    // Done appears only after the run has finished. It does what the header's back action does:
    // leave the hub, then go back.
    if (run.finished) {
        PillButton("Done", LpIcons.check, { c.vaultJoin.leave(); c.goBack() },
            Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/** One step line of a join: a spinner while it runs, an alert if the run stopped on it, else a check. */
@Composable
private fun vaultJoinStep(bad: Boolean, working: Boolean, text: String) {
    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        when {
            // working is tested first, so a step flagged both working and bad shows the spinner.
            working -> androidx.compose.material3.CircularProgressIndicator(
                Modifier.size(16.dp), color = Lp.cyan, strokeWidth = 2.dp)
            bad -> androidx.compose.material3.Icon(LpIcons.warn, null, Modifier.size(16.dp), tint = Lp.amber)
            else -> androidx.compose.material3.Icon(LpIcons.check, null, Modifier.size(16.dp), tint = Lp.green)
        }
        Spacer(Modifier.width(10.dp))
        // The label turns amber only for the step the run stopped on, and the alert icon uses the
        // same colour.
        androidx.compose.material3.Text(text, color = if (bad) Lp.amber else Lp.ink,
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
    }
}
