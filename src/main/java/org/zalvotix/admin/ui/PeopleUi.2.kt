package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice

/* ─── lifetime choice ─── */

/**
 * When a keep goes away, the key's gate is never deleted — it is set to a calm close date
 * (sooner for people you don't know) and a sweep removes it once that date passes. Calm: nothing
 * sensitive is destroyed the minute a keep ends, and the peer stays on the list to be re-kept.
 */
internal const val LIFETIME_DAYS = 30
/**
 * Shorter lifetime for unfamiliar peers. It is only displayed here, and only when familiarKept is
 * true.
 */
internal const val UNKNOWN_LIFETIME_DAYS = 7

/** "Choose how long this key should survive" — calm days remaining + the list to consider. */
@Composable
internal fun KeepsEndDialog(
    count: Int,
    familiarKept: Boolean,
    days: Int,
    close: () -> Unit,
    set: (Int) -> Unit,
) {
    LpDialog(
        title = if (count == 1) "Your keep has ended" else "Your keeps have ended",
        onClose = close,
        scrollBody = false,
        actions = { PillButton("Set $days days", LpIcons.clock, close, style = PillStyle.FILLED) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NoteLine(
                if (count == 1)
                    "This key's close date is now $days days out — it is still open for that time."
                else
                    "These keys' close dates are now $days days out — still open for that time.",
                Lp.amber,
                LpIcons.clock,
            )
            Text(
                "CHOOSE HOW LONG IT SHOULD SURVIVE",
                style = TextStyle(
                    fontFamily = MonoFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 10.5.sp,
                    color = Lp.faint,
                    letterSpacing = 1.sp,
                ),
            )
            // The chips are a fixed set. If days is any other value, no chip is highlighted, but
            // the note and the button still show that number. The default LIFETIME_DAYS of 30
            // matches a chip.
            Chips {
                ChoiceChip("7 days", days == 7) { set(7) }
                ChoiceChip("14 days", days == 14) { set(14) }
                ChoiceChip("30 days", days == 30) { set(30) }
                ChoiceChip("60 days", days == 60) { set(60) }
            }
            if (familiarKept) Fact(
                "Removed after $UNKNOWN_LIFETIME_DAYS days (people you don't know)",
                LpIcons.shield,
            )
            Text(
                "After the date passes, the key is switched off but kept to be re-kept. " +
                    "The date is yours to adjust — nothing is deleted until you choose.",
                style = TextStyle(fontFamily = BodyFamily, fontSize = 11.5.sp, color = Lp.muted, lineHeight = 17.sp),
            )
        }
    }
}

@Composable
internal fun ChoiceChip(label: String, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (active) Lp.purple else Lp.bg3)
            .border(1.dp, Lp.line, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
    ) {
        Text(
            label,
            style = TextStyle(
                fontFamily = MonoFamily,
                fontSize = 11.5.sp,
                color = if (active) Color.White else Lp.fg3,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

@Composable
internal fun ResetKeyDialog(
    c: Controller,
    s: Server,
    name: String,
    platform: String,
    connected: Boolean,
    kept: VpnDevice?,
    close: () -> Unit,
    run: (suspend () -> String) -> Unit,
) {
    // Without a kept device the app can't ask it to refresh its key; it can only be reset.
    val keyless = kept == null
    // Whether the kept device is this device itself.
    val owned = kept != null && c.keyRefresh.isThisDevice(kept)
    // Defaults to true, so a device that has a kept entry is offered a refresh rather than a
    // reset.
    var approve by remember { mutableStateOf(true) }
    // Always false when there is no kept device, whatever approve says.
    val refresh = !keyless && approve
    LpDialog(
        title = "Reset $name's key?",
        onClose = close,
        actions = {
            val label = if (refresh) (if (owned) "Refresh key" else "Ask to refresh") else "Reset key"
            val onClick = remember(close, refresh, owned, run, c, kept, s, name, platform) {
                {
                    // The dialog closes before the action starts, so it is never left open while
                    // the action runs.
                    close()
                    // The `!!` holds because refresh implies kept is non-null. Only the own-device
                    // refresh and the reset go through run. A request to another device is handed
                    // to keyRefresh without it.
                    if (refresh) { if (owned) run { refreshOwnKey(c, kept) } else c.keyRefresh.request(kept!!) }
                    else run { resetKeyFor(c, s, name, platform, kept) }
                }
            }
            PillButton(
                label,
                if (refresh) LpIcons.refresh else LpIcons.key,
                onClick,
                style = if (refresh) PillStyle.FILLED else PillStyle.DANGER,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The checkbox appears only when there is a kept device to ask. Otherwise the note
            // explains why a reset is the only option.
            if (!keyless) EntryBox(padded = false) {
                CheckLine(
                    "Refresh instead of reset",
                    "$name is made by this app, so it can be asked to make a new key on the next run",
                    checked = approve,
                    onToggle = { approve = !approve },
                )
            } else NoteLine(
                "$name wasn't made by this app, so it can't be asked to refresh itself. " +
                    "The key is reset directly instead.",
                Lp.muted,
                LpIcons.infoCircle,
            )
            // These facts follow the same refresh and owned choice that the action button takes.
            if (refresh) {
                Fact(
                    if (owned) "A new key is made here and ${s.name} switches to it now"
                    else "$name makes the new key itself, the next time its app runs, and you are told when it is done",
                    LpIcons.key,
                )
                Fact("Nothing breaks: if it never connects with the new key, the old key is put back", LpIcons.check, Lp.green)
            } else {
                // connected only changes the wording here. The key is cut off either way.
                Fact("The old key is cut off at once" + if (connected) " (it is connected right now)" else "", LpIcons.warn, Lp.amber)
                Fact("$name must be set up again with the new config, which is kept on this device", LpIcons.shield)
                Fact("Use this if you suspect someone is using it who shouldn't", LpIcons.help)
            }
        }
    }
}
