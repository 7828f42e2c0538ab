package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The note shown when a server's private network uses the same addresses as
 * another network. Where the server can be moved, it offers to move its private
 * network to a new range, after explaining what that does.
 */
@Composable
fun RangeClashNote(c: Controller, s: Server) {
    // With no clash for this server the note is not drawn at all.
    val clash = c.rangeClash.clashOf(s) ?: return
    var explain by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A network we are only a member of is not ours to renumber, so the move is
    // only offered where we are not a member and can reach the server over SSH.
    val canMove = s.paired?.isMember != true && c.hasSsh(s)

    VSpace(10)
    NoteLine(c.rangeClash.words(clash), Lp.amber, LpIcons.warn)
    if (error != null) {
        VSpace(6)
        NoteLine(error!!, Lp.red, LpIcons.warn)
    }
    // The button only opens the explanation; the move itself starts from the sheet's own button.
    if (canMove) {
        VSpace(10)
        ButtonRow(listOf(Btn(
            if (c.rangeClash.busy == s.id) "Moving…" else "New range",
            LpIcons.refresh, PillStyle.POSITIVE,
        ) { explain = true }))
    }

    if (explain) {
        ExplainSheet(
            icon = LpIcons.shield,
            title = "New range for ${s.name}",
            sub = "Move its private network",
            paragraphs = listOf(
                "${s.name}'s private network (${clash.mine}) uses the same addresses as ${clash.other}. " +
                "When two networks share addresses, only one of them can work.",
                "This moves ${s.name}'s private network to a free range, clear of what this device uses. " +
                "Nothing else on ${s.name} changes.",
            ),
            changes = listOf(
                LpIcons.refresh to "This device's tunnel is updated to the new range by itself.",
                LpIcons.users to "Other devices on ${s.name} get their new settings the same way " +
                    "a key refresh reaches them, and are told.",
            ),
            actions = listOf(
                Btn("New range", LpIcons.refresh, PillStyle.POSITIVE) {
                    // An earlier failure is cleared first so its message does not stay up while
                    // the new attempt runs.
                    explain = false; error = null
                    // newRange's result becomes the note shown above: a string is shown in red,
                    // and null leaves no error line.
                    c.scope.launch { error = c.rangeClash.newRange(s) }
                },
                Btn("Keep as it is", null, PillStyle.PRIMARY) { explain = false },
            ),
            close = { explain = false },
        )
    }
}
