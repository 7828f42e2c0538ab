package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OffsiteKind
import org.zalvotix.admin.install.BackupsStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepStatus

// The OffsitePage screen lets the user choose where the backups are kept and carries out
// the chosen option.
@Composable
fun OffsitePage(c: Controller) {
    val (s, x) = subjectCtx(c) ?: return
    val ins = c.installer
    val hub = c.offsite
    val a = rememberActor(c)
    val st = BackupsStep.detect(x)

    val opts = hub.options(s)
    // Kept only while this screen is composed, unlike hub.picked, which lives on hub.
    val own = remember { mutableStateOf("") }

    val managed = hub.mine(s)
    // Keyed on s.id, so the managed LibreBackups are polled once per subject and again only when
    // the subject changes, not on every recomposition.
    LaunchedEffect(s.id) { for (m in managed) c.backupServers.poll(m) }
    // Keeps hub.picked pointing at one of the managed LibreBackups, or empty when there are none,
    // so the pairing button below never sends a stale id.
    if (hub.picked.isBlank() || managed.none { it.id == hub.picked })
        hub.picked = managed.firstOrNull()?.id ?: ""

    if (st is StepStatus.Done) {
        LpCard(accent = true) {
            CardTitle(
                LpIcons.checkCircle,
                st.note.takeIf { it.isNotBlank() } ?: "Backed up remotely",
                null,
            )
        }
        // Clearing hub.open means a later visit starts at the chooser instead of a sub-view.
        StepFooter(c, BackupsStep, x, "Next", skipSolid = true) { hub.open = null; ins.advance() }
        return
    }

    if (hub.open == null) {
        // Only enabled kinds get a click handler; "Use a LibreBackup" and "Not now" are always
        // clickable, LibreConnect never.
        val on = opts.filter { it.enabled }.map { it.kind }.toSet()
        TopicGroup(null,
            listOfNotNull(
                offsitePageBlock(OffsiteKind.USE_MINE, "Use a LibreBackup", "One you already have.",
                    LpIcons.server, TopicArt.backup,
                    "Pick a LibreBackup this app manages and it connects to " + s.name + " by itself. " +
                        "One the app can't sign in to gets the steps to do by hand.",
                    listOfNotNull(if (managed.isNotEmpty()) "Fully automatic" to Lp.cyan else null)) {
                    hub.open = "mine"
                },
                offsitePageBlock(OffsiteKind.LP_CONNECT, "LibreConnect",
                    offsitePageNote(opts, OffsiteKind.LP_CONNECT),
                    LpIcons.globe, TopicArt.globe,
                    "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, " +
                        "but it is never required: everything works without it. It isn't open yet.",
                    listOf("Paid" to Lp.amber, "Coming soon" to Lp.muted),
                    null),
                offsitePageBlock(OffsiteKind.MAKE_NEW, "Buy a LibreBackup",
                    offsitePageNote(opts, OffsiteKind.MAKE_NEW),
                    LpIcons.plus, TopicArt.cloud,
                    "Rents a small server at a hosting company you pick, installs the LibreBackup " +
                        "on it and pairs it. You see the price and confirm it first.",
                    onClick = if (OffsiteKind.MAKE_NEW in on) ({ ins.openBackupServerPath() }) else null),
                offsitePageBlock(OffsiteKind.OWN_SERVER, "Set it up myself",
                    offsitePageNote(opts, OffsiteKind.OWN_SERVER),
                    LpIcons.terminal, TopicArt.server,
                    "Put the free LibreBackup on a server or home computer you already have. " +
                        "The app installs it for you when it can log in to that machine.",
                    onClick = if (OffsiteKind.OWN_SERVER in on) ({ hub.open = "own" }) else null),
                offsitePageBlock(OffsiteKind.NOT_NOW, "Not now",
                    offsitePageNote(opts, OffsiteKind.NOT_NOW),
                    LpIcons.skip, TopicArt.vault,
                    "Backups stay on " + s.name + ". Remote backups stay on its setup list until you do them.",
                    onClick = { skipStep(c, BackupsStep, x) }),
            ))
        ErrorLine(a)
        return
    }

    if (hub.open == "mine") {
        if (managed.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.server, "Pick a LibreBackup", null)
                VSpace(6)
                for (m in managed)
                    RadioRow(hub.picked == m.id, m.name, m.host.ifBlank { "LibreBackup" }, m) {
                        hub.picked = m.id
                    }
                VSpace(6)
                val who = managed.firstOrNull { it.id == hub.picked }?.name ?: "the LibreBackup"
                NoteLine(
                    "${s.name} makes a one-time code and $who connects to it. Nothing is typed.",
                    Lp.cyan, LpIcons.infoCircle,
                )
            }
        } else {
            LpCard {
                CardTitle(LpIcons.link, "Its address", null)
                VSpace(8)
                LpField(
                    label = "Address",
                    value = hub.address,
                    onValueChange = { hub.address = it.trim() },
                    placeholder = "backups.example.org",
                    error = hub.address.takeIf { it.isNotBlank() && !hub.addressOk(it) }
                        ?.let { "Letters, digits, dots and dashes only." },
                )
            }
            // Steps by hand are listed only once the address passes hub.addressOk.
            if (hub.addressOk(hub.address))
                HandSteps("Do this by hand", hub.manualSteps(s, hub.address))
        }
        ErrorLine(a)
        val target = if (managed.isNotEmpty()) managed.firstOrNull { it.id == hub.picked } else null
        StepFooter(c, BackupsStep, x,
            if (managed.isNotEmpty()) "Add to ${target?.name ?: "it"}" else "Next",
            LpIcons.link,
            enabled = managed.isEmpty() || hub.picked.isNotBlank(),
            busy = a.busy || hub.working,
        ) {
            // Without a managed LibreBackup nothing is run; the user follows the steps by hand and
            // the installer just advances.
            if (managed.isEmpty()) { hub.open = null; ins.advance() }
            else a.run(BackupsStep, x,
                StepChoice("use", "Pair", extras = mapOf("server" to hub.picked)),
            ) { offsitePairDone(hub, ins, it) }
        }
        return
    }

    if (hub.open == "own") {
        val ours = hub.hostsForOwn(s)
        if (ours.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.server, "Put it on", null)
                VSpace(6)
                for (m in ours)
                    RadioRow(own.value == m.id, m.name, m.host.ifBlank { "Server" }, m) {
                        // Tapping the selected row clears it, which brings back the steps by hand.
                        own.value = if (own.value == m.id) "" else m.id
                    }
                VSpace(6)
                NoteLine("Or pick none and do it by hand on another machine.", Lp.muted, LpIcons.infoCircle)
            }
        }
        if (own.value.isBlank()) HandSteps("Do this by hand", hub.ownSteps(s))
        // Looked up in c.servers; an empty own.value matches nothing, so the label falls back to
        // "Done, use it".
        val target = c.servers.firstOrNull { it.id == own.value }
        StepFooter(c, BackupsStep, x,
            if (target != null) "Install it on " + target.name else "Done, use it",
            LpIcons.link,
            busy = a.busy || hub.working,
        ) { offsitePageOwnNext(c, hub, ins, own) }
    }
}
