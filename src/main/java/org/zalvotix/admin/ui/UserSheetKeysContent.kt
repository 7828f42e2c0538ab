package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand

// Body of the user sheet's SSH keys card: the active keys, an add button for this device's key and,
// when there are any, a collapsible list of keys that are no longer active.
@Composable
internal fun ColumnScope.UserSheetKeysContent(
    user: ServerUser, hub: UsersHub, server: Server, errorState: MutableState<String?>,
    controller: Controller, name: String, busy: Boolean, old: List<KeyHistory>,
    showOldState: MutableState<Boolean>, askState: MutableState<Ask?>, app: Boolean,
) {
    // The subtitle reads "None" for an empty key list, otherwise the pluralised count, e.g. "2
    // keys".
    CardTitle(LpIcons.key, "SSH keys", if (user.keys.isEmpty()) "None" else plural(user.keys.size, "key"))
    VSpace(8)
    // Fingerprints of the protected keys; their rows are marked green.
    val keep = hub.protectedFps(server)
    // i == 0 marks the first row; protected keys get green instead of cyan.
    user.keys.forEachIndexed { i, k ->
        ListRowItem(
            LpIcons.key, if (k.fp in keep) Lp.green else Lp.cyan, i == 0,
            {
                RemoveKeyButton(hub, server, name, k, errorState, controller, askState, app)()
            },
        ) { UserSheetKeyRowDetail(k, keep) }
    }
    VSpace(12)
    // Adds the key of this admin device to the user.
    PillButton("Add this device's key", LpIcons.plus, {
        // The key action runs through userSheetRun with the sheet's error state.
        userSheetRun(controller, errorState, AddThisDeviceAction(hub, server, name))
    }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, busy = busy)

    // With no inactive keys, neither the header nor the list appears.
    if (old.isNotEmpty()) {
        VSpace(12)
        // Header that toggles the list of keys that are no longer active.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { showOldState.value = !showOldState.value }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.clock, null, Modifier.size(18.dp), Lp.faint)
            Spacer(Modifier.width(10.dp))
            Text(
                "No longer active (" + old.size + ")", Modifier.weight(1f), color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The description names the action a tap performs: "Hide" while the list is open,
            // "Show" while closed.
            Icon(LpIcons.chevronDown, if (showOldState.value) "Hide" else "Show", Modifier.size(18.dp), Lp.faint)
        }
        // The list is composed only while expanded; the flag is held in the caller's state, which
        // the header above flips.
        if (showOldState.value) {
            HistoryRows(controller, old) { h ->
                userSheetRun(controller, errorState, PutBackKeyAction(hub, h))
            }
        }
    }
}

/** What a key row says: its name, its type and fingerprint, and whether the app itself needs it. */
@Composable
private fun UserSheetKeyRowDetail(k: PubKey, keep: Set<String>) {
    Text(
        k.comment.ifBlank { "A key without a name" }, color = Lp.strong,
        style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
    Text(
        KeyFacts.typeName(k.type, k.bits) + (if (k.fp in keep) " \u00b7 ${Brand.name} needs it" else "") +
            " \u00b7 " + k.fp,
        color = Lp.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}
