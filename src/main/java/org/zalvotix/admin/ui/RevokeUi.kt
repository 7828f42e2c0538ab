/*
 * Renders the enrolled-device list and, while the revoke hub holds a device, a sheet that previews
 * and then applies that device's removal across servers. Pressing a row's Revoke button calls
 * hub.open, and the sheet is composed whenever hub.device is non-null. RevokeSheet reads hub.rows
 * and hub.phase on each composition, counts rows by state to choose which action to offer, and
 * runs apply or retry in a coroutine scoped to the sheet. Each server row's state is turned into a
 * colour and a word by two exhaustive mappings.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RevokeHub
import org.zalvotix.admin.app.RevokeRow
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.plural

// Revoking a device: the enrolled devices list and the revoke sheet.

@Composable
fun DeviceRegisterRows(c: Controller, devices: List<EnrolledDevice>) {
    val hub = c.revoke
    devices.forEachIndexed { i, d ->
        val isThis = hub.isThisDevice(d)
        ListRowItem(
            icon = if (d.platform == "android") LpIcons.phone else LpIcons.server,
            tint = if (isThis) Lp.green else Lp.cyan,
            first = i == 0,
            chip = {
                if (!isThis) {
                    PillButton("Revoke", LpIcons.shield, { hub.open(d) },
                        modifier = Modifier,
                        style = PillStyle.DANGER)
                }
            },
        ) {
            OneLine(d.name, MaterialTheme.typography.bodyLarge)
            // listOfNotNull drops the null label, so other devices show only the server count,
            // while the current one shows "This device" before it, joined by " · ".
            val what = listOfNotNull(
                if (isThis) "This device" else null,
                plural(d.servers.size, "server"),
            ).joinToString(" · ")
            Text(what, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }

    // The sheet is composed after the list and only while hub.device is non-null.
    hub.device?.let { dev -> RevokeSheet(c, dev) }
}

// One server's outcome, rendered: a tint on the icon, a word for the status.
private fun rowTint(s: RevokeState) = when (s) {
    RevokeState.DONE -> Lp.green
    RevokeState.WILL_REMOVE, RevokeState.OLD_SERVER -> Lp.amber
    RevokeState.REFUSED, RevokeState.FAILED -> Lp.red
    // UNREACHABLE shares amber with WILL_REMOVE and OLD_SERVER, so only the word tells these
    // states apart.
    RevokeState.UNREACHABLE -> Lp.amber
    RevokeState.NOTHING -> Lp.faint
    RevokeState.CHECKING -> Lp.cyan
}

private fun rowWord(s: RevokeState) = when (s) {
    RevokeState.DONE -> "Removed"
    RevokeState.WILL_REMOVE -> "Will be removed"
    RevokeState.OLD_SERVER -> "Older server"
    RevokeState.REFUSED -> "Stays"
    RevokeState.FAILED -> "Not removed"
    RevokeState.UNREACHABLE -> "Didn't answer"
    RevokeState.NOTHING -> "Not there"
    RevokeState.CHECKING -> "Looking…"
}

@Composable
fun RevokeSheet(c: Controller, d: EnrolledDevice) {
    val hub = c.revoke
    // The scope belongs to the sheet's composition, so an apply or retry launched from it is
    // cancelled if the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    val rows = hub.rows
    // busy only decides which empty-list message appears when there are no rows yet.
    val busy = hub.phase == RevokeHub.Phase.PREVIEWING ||
        hub.phase == RevokeHub.Phase.WORKING
    // Counts the rows that apply would act on. For example, states WILL_REMOVE, OLD_SERVER and
    // NOTHING give 2, so the button reads "Revoke on " plus plural(2, "server").
    val goOn = rows.count {
        it.state == RevokeState.WILL_REMOVE || it.state == RevokeState.OLD_SERVER
    }
    // Counts the rows whose outcome is still unknown or unsuccessful, which are the rows that
    // drive the retry prompts.
    val tryAgain = rows.count {
        it.state == RevokeState.UNREACHABLE || it.state == RevokeState.FAILED
    }

    LpSheet(
        title = "Revoke ${d.name}",
        sub = "Takes its key and VPN device off your servers",
        onClose = { hub.close() },
        icon = LpIcons.trash,
    ) {
        NoteLine(
            "Use this if the device is lost or stolen. Its key and VPN device " +
                "are removed from the servers below.",
            Lp.muted, LpIcons.infoCircle,
        )
        VSpace(6)
        NoteLine(
            "A server never removes the last key that can log in.",
            Lp.muted, LpIcons.infoCircle,
        )

        // With no rows, exactly one of these two messages shows, depending on busy.
        if (rows.isEmpty() && busy) {
            Fact("Looking…", LpIcons.clock)
        }
        if (rows.isEmpty() && !busy) {
            NoteLine("There is no server to look at.", Lp.muted, LpIcons.infoCircle)
        }
        if (rows.isNotEmpty()) {
            LpCard {
                rows.forEachIndexed { i, r -> RevokeRowView(r, i == 0) }
            }
        }

        when (hub.phase) {
            RevokeHub.Phase.READY -> {
                // goOn is checked first, so if any server can still remove the device, the retry
                // prompt is hidden even when other servers did not answer.
                if (goOn > 0) {
                    PillButton(
                        "Revoke on ${plural(goOn, "server")}", LpIcons.shield,
                        { scope.launch { hub.apply() } },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.DANGER,
                    )
                } else if (tryAgain > 0) {
                    Fact("${plural(tryAgain, "server")} could not be checked: ${d.name} may still be on them.",
                        LpIcons.infoCircle)
                    // In READY this calls hub.open(d) again, not hub.retry() as in the DONE phase,
                    // and it is not launched in a coroutine.
                    PillButton("Try again", LpIcons.refresh, { hub.open(d) },
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
                } else {
                    // Reached when every row is in a state other than WILL_REMOVE, OLD_SERVER,
                    // UNREACHABLE or FAILED.
                    Fact("Nothing to take away: ${d.name} is on none of these servers.",
                        LpIcons.check)
                }
            }
            RevokeHub.Phase.DONE -> {
                if (tryAgain > 0) {
                    // Retry is offered only when some rows are UNREACHABLE or FAILED. Done is
                    // always shown.
                    PillButton("Try again", LpIcons.refresh, { scope.launch { hub.retry() } },
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
                }
                PillButton("Done", LpIcons.check, { hub.close() },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            }
            else -> {}
        }
    }
}

@Composable
private fun RevokeRowView(r: RevokeRow, first: Boolean) {
    val tint = rowTint(r.state)
    ListRowItem(
        icon = LpIcons.server,
        tint = tint,
        first = first,
        chip = { Tag(rowWord(r.state), tint) },
        server = r.server,
    ) {
        OneLine(r.server.name, MaterialTheme.typography.bodyLarge)
        r.lines.forEach { l -> LineView(l) }
        // Blank notes are skipped. A note is red for FAILED or REFUSED and faint for every other
        // state.
        if (r.note.isNotBlank()) {
            Text(r.note, style = MaterialTheme.typography.bodySmall,
                color = if (r.state == RevokeState.FAILED ||
                    r.state == RevokeState.REFUSED) Lp.red else Lp.faint)
        }
    }
}

@Composable
private fun LineView(l: RevokeLine) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = if (l.icon == "vpn") LpIcons.shield else LpIcons.key,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(13.dp),
            tint = if (l.bad) Lp.red else Lp.muted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            l.text, style = MaterialTheme.typography.bodySmall,
            color = if (l.bad) Lp.red else Lp.faint,
        )
    }
}
