// Drafted against names that exist nowhere here (Pill(text), Pill(text, kind = PillKind.BAD), tsOf, KeyRecord.host, Fmt.shortFp).
// Nothing calls it: FoundationPage's key register draws its rows with KeyRegisterEntry (KeyRegisterEntry.kt).
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

@Composable
private fun KeyRegisterCardEntry(
    k: KeyRecord,
    meFp: String?,
    c: Controller,
    unknown: Boolean,
    where: List<Server>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.key, contentDescription = null)
            Column(Modifier.weight(1f)) {
                // Title falls back from comment to host to "Key".
                Text(k.comment ?: k.host ?: "Key", style = LpText.cardTitle)
                if (k.fp.isNotBlank()) {
                    HelpText(Fmt.shortFp(k.fp))
                }
            }
            // A null meFp never matches, so no key is marked as this device.
            if (meFp != null && k.fp == meFp) {
                Pill("This device")
            }
            if (unknown) {
                Icon(LpIcons.help, contentDescription = null)
            } else {
                Icon(LpIcons.chevronRight, contentDescription = null)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (unknown) Pill("ADDED OUTSIDE YOUR FLOW", kind = PillKind.BAD)
            Pill(serverNameOf(c, where))
            val ts = tsOf(c, k)
            if (ts != null) Pill("added $ts")
        }
        // A known key found on no server is taken to have been revoked earlier.
        if (!unknown && where.isEmpty()) {
            HelpText("Not on any server (previously revoked).")
        }
        HelpText("Tap to ${if (unknown) "check" else "classify"}")
    }
}

@Composable
private fun serverNameOf(c: Controller, where: List<Server>): String {
    // A server with a blank name is shown by its host.
    return where.joinToString(", ") { it.name.ifBlank { it.host } }
}
