package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ownFingerprints
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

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

@Composable
private fun KeyRegisterCard(c: Controller) {
    fun serversOf(c: Controller, k: KeyRecord): List<Server> {
        return c.servers.filter { it.knownHostsHas(k.fp) }
    }

    val keys = c.settings.keys
    // With no keys the whole card is skipped.
    if (keys.isEmpty()) return
    var editing by remember { mutableStateOf<String?>(null) } // fp being classified
    var unknownFp by remember { mutableStateOf<String?>(null) } // fp flagged "added outside your flow"
    var removeFp by remember { mutableStateOf<String?>(null) } // fp queued for the confirm prompt
    // Tells "This device" apart from "added elsewhere": our own key
    val meFp = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
    LpCard {
        CardTitle(
            LpIcons.list,
            "Key register",
            "${keys.size.plural("key")} on your servers",
        ) {}
        // False sorts before true and sortedBy is stable, so UNKNOWN keys come first and the rest
        // keep their stored order.
        keys.sortedBy {
            KeyBank.classify(it, c.servers.toList(), c.settings.enrolled, ownFingerprints(c)) != KeyClass.UNKNOWN
        }.forEachIndexed { i, k ->
            val cls = KeyBank.classify(k, c.servers.toList(), c.settings.enrolled, ownFingerprints(c))
            val unknown = cls == KeyClass.UNKNOWN
            val where = serversOf(c, k)
            EntryBox(
                i == 0,
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) {
                        // Unknown keys open the explanation sheet; known keys open the classify
                        // dialog.
                        if (unknown) unknownFp = k.fp else editing = k.fp
                    },
            ) {
                KeyRegisterCardEntry(k, meFp, c, unknown, where)
            }
        }
    }
    // "Added outside your flow": say what it is and how to remove it.
    unknownFp?.let { fp ->
        keys.firstOrNull { it.fp == fp }?.let { k ->
            val where = serversOf(c, k)
            // Falls back to "a server" when the key is on no server.
            val at = where.joinToString(", ") { it.name }.ifBlank { "a server" }
            LpSheet(
                title = "A key ${Brand.name} didn't add",
                subtitle = "On $at" + if (k.comment.isNullOrBlank()) "" else " · named \"${k.comment}\"",
                leadingIcon = LpIcons.help,
                onDismiss = { unknownFp = null },
            ) {
                Facts("It can log in to $at. If you or your hosting company added it, keep it. If you don't know it, remove it.")
                EntryBox(true) { Fact(k.fp, LpIcons.key) }
                VSpace(10)
                PillButton(
                    "It's mine, keep it",
                    LpIcons.check,
                    {
                        c.bank.classify(fp, KeyClass.OTHER, "Kept by you")
                        unknownFp = null
                    },
                    Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE,
                )
                VSpace(8)
                // With no server holding the key there is nothing to strip, so only "keep it" is
                // offered.
                if (where.isNotEmpty()) {
                    PillButton(
                        "Remove it",
                        LpIcons.trash,
                        {
                            // Cleared first so the sheet closes and the confirm dialog shows on
                            // its own.
                            unknownFp = null
                            // Don't strip it without a confirm.
                            removeFp = fp
                        },
                        Modifier.fillMaxWidth(),
                        PillStyle.DANGER,
                    )
                }
            }
        }
    }
    // Confirm before stripping an unknown key.
    removeFp?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp }
        // If the key has left the register, the list is empty and confirming only closes the
        // dialog.
        val where = k?.let { serversOf(c, it) } ?: emptyList()
        ConfirmDialog(
            "Remove this key?",
            "It will no longer be able to log in to ${where.joinToString(", ") { it.name }}. This can't be undone.",
            "Remove",
            {
                where.forEach { s ->
                    if (s.knownHostsHas(fp)) {
                        // A failure on one server is swallowed so the remaining servers are still
                        // tried.
                        runCatching { c.bank.removeFromServer(s, fp) }
                    }
                }
                removeFp = null
            },
            { removeFp = null },
        )
    }
    editing?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp } ?: return
        // Keyed on fp so opening another key starts a fresh draft; a stored name that matches no
        // KeyClass falls back to null, shown as "Work it out".
        var cls by remember(fp) { mutableStateOf(k.cls?.let { n -> KeyClass.values().firstOrNull { it.name == n } }) }
        var purpose by remember(fp) { mutableStateOf(k.purpose) }
        LpDialog(
            "What is this key?",
            { editing = null },
            confirm = {
                LpTextButton(
                    {
                        // A null class saves the "Work it out" choice; purpose is passed as edited
                        // even when its field is hidden.
                        c.bank.classify(fp, cls, purpose)
                        editing = null
                    },
                ) { Text("Save") }
            },
        ) {
            Column {
                Fact(k.fp, LpIcons.key)
                RadioRow(cls == null, "Work it out", "From where it is and its comment.") { cls = null }
                RadioRow(cls == KeyClass.DEVICE, "One of my devices", "") { cls = KeyClass.DEVICE }
                RadioRow(cls == KeyClass.OTHER, "Not ZalvoTix", "A backup job, a deploy key…") {
                    cls = KeyClass.OTHER
                }
                if (cls == KeyClass.OTHER) {
                    LpField("What it is for", purpose, { purpose = it })
                }
            }
        }
    }
}
