/*
 * Builds the Compose screen for renewing one server's disk password, reading all of its state from
 * the keyHealth object on the Controller. RenewDiskScreen looks the server up, starts an
 * inspection when none exists yet, and calls leave when the screen goes away. RenewDiskBody then
 * picks one pane: a renewal run for the server comes first, otherwise the phase of the inspection
 * view decides. The panes are the checking or error states, AskBody for the current password,
 * ReadyBody for the disk list and confirmation sheets, and RenewRun for progress and outcome.
 * Those panes send actions back through check, renew, removeExtras and leave.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskKeyView
import org.zalvotix.admin.app.DiskRenewRun
import org.zalvotix.admin.app.DiskState
import org.zalvotix.admin.app.RenewOutcome
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SlotKind
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * "Renew disk password" screen for one server.
 */
@Composable
fun RenewDiskScreen(c: Controller, serverId: String) {
    // If the id is not in the server list, the screen switches to Home and returns without
    // composing anything.
    val server = c.servers.firstOrNull { it.id == serverId } ?: run {
        c.screen = Screen.Home; return
    }
    val hub = c.keyHealth

    // This is keyed on serverId, so it runs again only for a different server. A check starts only
    // when there is neither a view nor a run, so coming back to a finished inspection or a running
    // renewal does not restart it.
    LaunchedEffect(serverId) {
        if (hub.view(server) == null && hub.runs[server.id] == null) hub.check(server)
    }
    // leave also runs from the back button and from the Done buttons, so one visit can call it
    // more than once.
    DisposableEffect(serverId) { onDispose { hub.leave(server) } }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                title = "Renew disk password",
                sub = server.name,
                onBack = { hub.leave(server); c.goBack() },
                icon = LpIcons.key,
            )

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                RenewDiskBody(c, server)
            }
        }
    }
}

@Composable
fun androidx.compose.foundation.layout.ColumnScope.RenewDiskBody(
    c: Controller,
    s: Server,
) {
    val hub = c.keyHealth
    val run = hub.runs[s.id]
    val v = hub.view(s)

    // Branch order matters here. A run for this server is shown ahead of any view, so a stale
    // inspection cannot hide a renewal in progress or its outcome. A null view is shown the same
    // way as CHECKING.
    when {
        run != null -> RenewRun(c, s, run)

        v == null || v.phase == DiskKeyView.Phase.CHECKING -> PageState(
            title = "Checking the disks…",
            body = "Looking at each disk and key slot. Nothing is changed.",
            tone = Lp.cyan,
        )

        v.phase == DiskKeyView.Phase.UNREACHABLE -> {
            PageState(
                title = "Couldn't look at the disks",
                body = v.message,
                tone = Lp.amber,
            )
            // Retrying calls check with only the server, with no password.
            PillButton(
                text = "Try again",
                icon = LpIcons.refresh,
                onClick = { hub.check(s) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }

        v.phase == DiskKeyView.Phase.NONE -> PageState(
            title = "No encrypted disks",
            body = "${s.name} has no encrypted disk, so there is no disk password to renew.",
            tone = Lp.green,
        )

        // ASK collects the password. Every other phase falls through to ReadyBody, which draws
        // nothing if the view has no inspection.
        v.phase == DiskKeyView.Phase.ASK -> AskBody(c, s, v)

        else -> ReadyBody(c, s, v)
    }
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.AskBody(
    c: Controller,
    server: Server,
    v: DiskKeyView,
) {
    // Both values are remembered without a key, so they last only while AskBody stays composed;
    // leaving the ASK phase drops them.
    val pw = remember { mutableStateOf("") }
    val keep = remember { mutableStateOf(false) }

    PageState(
        title = "Type the current disk password",
        body = v.message,
        tone = Lp.amber,
    )

    LpCard {
        CardTitle(LpIcons.key, "Current disk password") {}
        Spacer(Modifier.height(Dim.headerGap))
        LpField(
            "",
            pw.value,
            { pw.value = it },
            secret = true,
            placeholder = "Disk password",
        )
        Row(
            Modifier.fillMaxWidth().padding(top = Spacing.rowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox value is passed as the third argument to check when the button is
            // pressed.
            LpCheckbox(keep.value, { keep.value = it })
            Text("Keep it in LibreVault", color = Lp.ink,
                style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(Spacing.rowGap))
        // The password is copied to a local and the field is cleared before check runs, so the
        // typed secret leaves the UI state once it is sent. The button stays disabled while the
        // field is empty.
        PillButton(
            text = "Check the disks",
            icon = LpIcons.search,
            onClick = {
                val secret = pw.value
                pw.value = ""
                c.keyHealth.check(server, secret, keep.value)
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
            enabled = pw.value.isNotEmpty(),
        )
    }
}

/** Lower-cases the first character of [t]. */
private fun lower(t: String): String =
    if (t.isNotEmpty()) t[0].lowercase() + t.substring(1) else t

/**
 * One line describing a disk: its device, whether it gets the new
 * password, and how many key slots of unclear kind are left alone.
 */
private fun diskLine(d: DiskState): String {
    val where = d.disk.dev
    // The key file test comes first, so a disk with a key file is described as left alone even
    // when pwOpens is true. This text comes from keyFile and pwOpens, not from the renew flag that
    // ReadyBody uses for tint and grouping.
    val access = when {
        d.disk.keyFile != null -> "Opens with its own key file, so it's left as it is"
        d.pwOpens -> "The current password opens it · gets the new password"
        else -> "The current password doesn't open it, so it's left as it is"
    }
    // Key slots of unknown kind are mentioned rather than hidden.
    val unclear = d.slots.count { it.kind == SlotKind.UNKNOWN }
    // The note stays empty when no slot is UNKNOWN. With two unknown slots it adds the plural
    // phrase and " left alone (unclear)".
    val note = if (unclear > 0)
        " · ${plural(unclear, "key slot")} left alone (unclear)" else ""
    // The result joins the parts with middle dots, for example "<dev> · The current password opens
    // it · gets the new password".
    return "$where · $access$note"
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ReadyBody(
    c: Controller,
    server: Server,
    v: DiskKeyView,
) {
    val hub = c.keyHealth
    // Without an inspection there is nothing to list, so nothing is drawn.
    val ins = v.inspection ?: return
    // The renewable disks drive the title, the enabled state of the renew button and the names in
    // the confirmation. Leftovers are the disks whose extras list is not empty.
    val renewable = ins.disks.filter { it.renew }
    val leftovers = ins.disks.filter { it.extras.isNotEmpty() }
    // These two values decide which sheet is open. removeExtras holds the device of the disk whose
    // extras are about to be removed, and null means no removal sheet is shown.
    val confirm = remember { mutableStateOf(false) }
    val removeExtras = remember { mutableStateOf<String?>(null) }

    // With one renewable disk the title names it in lower case, as "Ready to renew on " plus the
    // title. With three it reads "Ready to renew on 3 disks".
    PageState(
        title = if (renewable.isEmpty()) "Nothing to renew"
                else "Ready to renew on " +
                    (if (renewable.size == 1) lower(renewable[0].disk.title)
                     else "${renewable.size} disks"),
        body = if (renewable.isEmpty())
            "None of ${server.name}'s disks opens with a password that can be renewed here."
        else {
            // Example: 3 disks with 2 renewable gives others = 1, so the singular "is" and "it is"
            // are used. With 0 others the body only says that nothing changes on failure.
            val others = ins.disks.size - renewable.size
            if (others > 0)
                "${plural(others, "other disk")} ${if (others == 1) "is" else "are"} " +
                    "left as ${if (others == 1) "it is" else "they are"}. " +
                    "If anything fails, everything goes back."
            else
                "If anything fails, everything goes back and nothing is changed."
        },
        tone = if (leftovers.isNotEmpty()) Lp.amber else Lp.cyan,
    )

    LpCard {
        CardTitle(LpIcons.drive, "Disks", plural(ins.disks.size, "encrypted disk"))
        Spacer(Modifier.height(Dim.headerGap))
        // Each disk gets a summary row plus device and slot-count facts. Renewable disks are
        // tinted cyan and the rest muted.
        ins.disks.forEachIndexed { i, d ->
            SRow(
                icon = LpIcons.drive,
                title = d.disk.title,
                line = diskLine(d),
                tint = if (d.renew) Lp.cyan else Lp.muted,
            )
            Fact("Device", d.disk.dev, Lp.ink)
            Fact("Key slots", d.slots.size.toString(), Lp.ink)
        }
    }

    // Passwords that open a disk but are held by nobody, one row per disk.
    if (leftovers.isNotEmpty()) {
        LpCard() {
            CardTitle(LpIcons.warn, "Leftover passwords", "Open a disk, but nobody has them") {}
            Spacer(Modifier.height(Dim.headerGap))
            // Each Remove button only records the disk's device, which opens the confirmation
            // sheet further down. It is disabled while the view is busy.
            leftovers.forEachIndexed { i, d ->
                SRow(
                    icon = LpIcons.warn,
                    title = plural(d.extras.size, "extra password") + " nobody has",
                    line = "On ${lower(d.disk.title)} · ${d.disk.dev}",
                    tint = Lp.amber,
                )
                Fact("Extra passwords", d.extras.size.toString(), Lp.amber)
                PillButton(
                    text = "Remove them",
                    icon = LpIcons.warn,
                    onClick = { removeExtras.value = d.disk.dev },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !v.busy,
                )
            }
        }
    }

    // A blank note is hidden. noteBad picks red with a warning icon, otherwise green with a check.
    if (v.note.isNotBlank()) {
        NoteLine(
            text = v.note,
            color = if (v.noteBad) Lp.red else Lp.green,
            icon = if (v.noteBad) LpIcons.warn else LpIcons.check,
        )
    }

    // This button only opens the confirmation sheet. It is disabled when no disk is renewable or
    // the view is busy.
    PillButton(
        text = if (renewable.isEmpty()) "Nothing to renew" else "Renew the password",
        icon = LpIcons.refresh,
        onClick = { confirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = renewable.isNotEmpty() && !v.busy,
        style = PillStyle.FILLED,
    )

    if (confirm.value) {
        // Two disks join as "a and b" in lower case. With a single disk the text says "it" instead
        // of "each".
        val names = renewable.joinToString(" and ") { lower(it.disk.title) }
        // onYes closes the sheet before calling renew, so the sheet does not stay open over
        // whatever the hub shows next.
        ConfirmSheet(
            title = "Renew the disk password?",
            line = "A new random 32-character password is added to $names, proved to " +
                "open ${if (renewable.size == 1) "it" else "each"}, handed to " +
                "LibreVault, and only then is the old one removed. " +
                "If anything fails, the new one is taken off again and " +
                "nothing is changed.",
            yes = "Renew",
            no = "Cancel",
            onYes = { confirm.value = false; hub.renew(server) },
            onNo = { confirm.value = false },
            icon = LpIcons.refresh,
        ) {
            EntryBox() {
                Fact("Gets the new password", plural(renewable.size, "disk"), Lp.cyan)
            }
            // Disks that are not renewed are listed as left as they are, so the sheet shows the
            // whole split.
            for (d in ins.disks.filter { !it.renew }) {
                EntryBox() {
                    Fact(d.disk.title, "Left as it is", Lp.muted)
                }
            }
        }
    }

    // The removal of leftover passwords is confirmed one disk at a time.
    removeExtras.value?.let { dev ->
        val disk = ins.disks.firstOrNull { it.disk.dev == dev }
        // If no disk with the stored device remains in the inspection, the selection is cleared
        // and no sheet is shown.
        if (disk == null) {
            removeExtras.value = null
            return@let
        }
        // With a key file the sentence reads "Your own password and the server's key file keep
        // working". Without one it reads "Your own password keeps working".
        val danger = disk.disk.keyFile != null
        ConfirmSheet(
            title = "Remove the extra password?",
            line = plural(disk.extras.size, "extra password") + " on " +
                "${lower(disk.disk.title)} will be " +
                "removed for good. Your own password${if (danger) " and the " +
                "server's key file" else ""} keep" +
                (if (danger) "" else "s") + " working, and each one is " +
                "checked again first.",
            yes = "Remove",
            no = "Cancel",
            onYes = { removeExtras.value = null; hub.removeExtras(server, dev) },
            onNo = { removeExtras.value = null },
            danger = true,
        )
    }
}

/**
 * Shows a label/value row. The label takes all remaining width and the value sits at the end, in
 * bold 12sp text tinted with the given tone.
 */
@Composable
private fun Fact(label: String, value: String, tone: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f),
            color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        Text(value, color = tone, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End)
    }
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.RenewRun(
    c: Controller,
    server: Server,
    run: DiskRenewRun,
) {
    val hub = c.keyHealth

    // NONE means the run is still going. The three outcomes other than DONE show the run's own
    // message as the body.
    when (run.outcome) {
        RenewOutcome.NONE -> PageState(title = "Renewing…",
            body = "You can leave this page. The old password works until the new one is proved.",
            tone = Lp.cyan)
        RenewOutcome.DONE -> PageState(title = "Renewed",
            body = "The new password is kept in LibreVault.", tone = Lp.green)
        RenewOutcome.DONE_OLD_REMAINS -> PageState(title = "Renewed, one thing left",
            body = run.message, tone = Lp.amber)
        RenewOutcome.ROLLED_BACK -> PageState(title = "Stopped · nothing was changed",
            body = run.message, tone = Lp.amber)
        RenewOutcome.ROLLBACK_FAILED -> PageState(title = "Stopped · needs a look",
            body = run.message, tone = Lp.red)
    }

    LpCard {
        CardTitle(LpIcons.key, "Steps", "Safe order")
        Spacer(Modifier.height(Dim.headerGap))
        // Steps are numbered from 1 in list order.
        run.steps.forEachIndexed { i, st ->
            EntryBox() {
                Text("${i + 1}. ${st.label}", color = Lp.ink,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // Buttons appear only once the run is finished. A done run offers just Done; any other
    // finished run can also be looked at again.
    if (run.finished) {
        if (run.done) {
            PillButton(
                text = "Done",
                icon = LpIcons.check,
                onClick = { hub.leave(server); c.goBack() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.POSITIVE,
            )
        } else {
            ButtonRow(
                listOf(
                    Btn("Look again", LpIcons.refresh, PillStyle.PRIMARY) {
                        // The run must be removed first because RenewDiskBody shows a run ahead of
                        // any view. Without this, the new check's result would stay hidden behind
                        // the old outcome.
                        hub.runs.remove(server.id)
                        hub.check(server)
                    },
                    Btn("Done", LpIcons.check, PillStyle.POSITIVE) {
                        hub.leave(server)
                        c.goBack()
                    },
                ),
            )
        }
    }
}
