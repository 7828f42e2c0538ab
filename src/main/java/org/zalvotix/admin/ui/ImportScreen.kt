/*
 * Builds a Compose screen that reads this PC's SSH settings through the controller's import hub,
 * lists the servers found as tickable rows, and imports the ticked ones. ImportScreen starts a
 * scan only when the hub holds no result, and clears that result on leaving so the next visit
 * scans again. FoundServerRow flips each FoundServer's ticked flag, and the bottom button counts
 * those flags to decide whether it is enabled. A legacy key switch lives in local state and, when
 * on, copies the key before the server import runs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FoundServer
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Seed

/**
 * Lists the servers found in this PC's SSH settings and imports the ticked
 * ones. When a legacy OVH key is available, it can also be copied into the
 * secret store under its own toggle.
 */
@Composable
fun ImportScreen(c: Controller) {
    val hub = c.pcImport
    // Runs once when the screen enters composition; a result the hub already holds is shown as is
    // instead of being rescanned, while the header's refresh action always rescans.
    LaunchedEffect(Unit) {
        if (hub.result == null) hub.scan()
    }
    val r = hub.result
    // Availability is read once and remembered, so a change while the screen stays open is not
    // picked up; the switch starts on whenever the key is available.
    val legacy = remember { c.legacyAvailable() }
    var useKey by remember { mutableStateOf(legacy) }
    // Remembered per hub and controller so the same lambda is reused; clearing the result before
    // going back is what makes the next visit's LaunchedEffect scan again.
    val back = remember(hub, c) {
        {
            hub.result = null
            c.goBack()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Import from this PC",
                "Servers in your SSH settings",
                onBack = { back() },
                actions = {
                    TouchIconButton(onClick = { hub.scan() }) { Icon(Icons.Default.Refresh, null) }
                },
            )

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // A null result means the scan has not finished; an empty list is explained by
                // configFound, telling a settings file with no addressed server apart from no file
                // at all.
                when {
                    r == null -> {
                        PageLoading("Reading this PC's SSH settings…")
                    }
                    r.servers.isEmpty() -> {
                        PageState(
                            icon = LpIcons.terminal,
                            title = "No servers found",
                            body = if (r.configFound) {
                                "Your SSH settings list no server with an address."
                            } else {
                                "This PC has no SSH settings file yet."
                            },
                        )
                    }
                    else -> {
                        PageState(
                            icon = LpIcons.download,
                            title = ImportWords.found(r.servers.size),
                            body = "Their keys come with them. Nothing on the servers changes.",
                        )
                        PageCard(icon = LpIcons.server, title = "Servers found") {
                            for (f in r.servers) FoundServerRow(c, f)
                        }
                    }
                }

                // The key toggle sits below the server list and is shown only when a legacy key
                // exists.
                if (legacy) {
                    PageRow(
                        icon = LpIcons.key,
                        title = "OVH key from this computer",
                        subtitle = "Copied into the secret store",
                        tone = TileTone.AMBER,
                        trailing = {
                            LpSwitch(
                                checked = useKey,
                                onCheckedChange = { useKey = it },
                                label = "Use the OVH key",
                            )
                        },
                    )
                }

            }

            Column(Modifier.fillMaxWidth().padding(Spacing.pagePadding)) {
                // Only ticked rows not yet added count: three ticked rows with one already added
                // gives 2, and with no result yet the count is 0. The button is also enabled with
                // 0 servers when the key switch is on.
                val chosen = r?.servers?.count { it.ticked && it.addedAs == null } ?: 0
                val canImport = chosen > 0 || (legacy && useKey)
                // On click the key is copied first, with an empty candidate list, then hub.import
                // returns how many servers were added. The result is cleared and the screen moves
                // to Home. A message appears only when n > 0, so n = 1 gives "Added 1 server." and
                // a key-only import shows none.
                PrimaryButton(
                    text = ImportWords.button(chosen),
                    icon = LpIcons.download,
                    enabled = canImport,
                    busy = hub.importing,
                    onClick = {
                        if (legacy && useKey) {
                            // Copies the legacy key into the secret store.
                            c.importCandidates(emptyList(), withLegacyKey = true)
                        }
                        val n = hub.import()
                        hub.result = null
                        c.screen = Screen.Home
                        if (n > 0) c.say(if (n == 1) "Added 1 server." else "Added $n servers.")
                    },
                )
            }
        }
    }
}

@Composable
private fun FoundServerRow(controller: Controller, f: FoundServer) {
    // A server with addedAs set is dimmed to 0.55 alpha, cannot be clicked, and shows no tick even
    // if its ticked flag is still true.
    val added = f.addedAs != null
    // A matching Seed preset's name wins; otherwise the controller's prettyName of the alias is
    // shown.
    val preset = Seed.preset(f.alias)
    val name = preset?.name ?: controller.prettyName(f.alias)
    Box(Modifier.alpha(if (added) 0.55f else 1f)) {
        EntryBox(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable(enabled = !added, role = Role.Checkbox) { f.ticked = !f.ticked },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses the same ticked-and-not-added rule as the button's count, so what is shown
                // matches what gets imported.
                TickBox(on = f.ticked && !added, enabled = !added)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        name,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = Lp.strong,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    Text(
                        ImportWords.line(f),
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                        color = Lp.faint,
                    )
                }
                // The spacer and chip appear only when ImportWords.tag returns a pair for this
                // server.
                ImportWords.tag(f)?.let { (t, tint) ->
                    Spacer(Modifier.width(8.dp))
                    MetaChip(t, null, tint)
                }
            }
        }
    }
}

@Composable
private fun TickBox(on: Boolean, enabled: Boolean) {
    // The box is filled with the accent colour when on, and has an accent border only when
    // enabled, so an added row shows a plain, borderless square.
    val p = Look.palette
    val box = RoundedCornerShape(7.dp)
    Box(
        Modifier
            .size(24.dp)
            .clip(box)
            .then(if (on) Modifier.background(p.accent) else Modifier)
            .then(if (enabled) Modifier.border(2.dp, p.accent, box) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark's tint is card3 moved 30% of the way toward black.
        if (on) Icon(LpIcons.check, null, Modifier.size(16.dp), lerp(p.card3, Color.Black, 0.3f))
    }
}
