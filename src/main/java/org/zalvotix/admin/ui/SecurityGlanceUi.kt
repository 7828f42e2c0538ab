/*
 * Shows a server's security summary as tiles, then prompts for newly added SSH keys and newly
 * opened ports, then an error line and a sudo note. SecurityGlanceBody reads the server's security
 * document from the controller's security hub and turns it into tiles. It swaps the CrowdSec tile
 * for a count of this app's own blocks when the document says CrowdSec is not installed. tapAction
 * gives each tile its click behaviour. Key and port answers and key removal run in a remembered
 * coroutine scope and report into one shared error state, where blank means success.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.GlanceTile
import org.zalvotix.admin.app.SecurityHub
import org.zalvotix.admin.health.KeyChange
import org.zalvotix.admin.health.SecurityDoc
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.health.Tint
import org.zalvotix.admin.model.Server

/**
 * This when has no else branch, so any new Tint constant needs a branch here before this compiles.
 */
private fun tintOf(t: Tint): Color = when (t) {
    Tint.CALM -> Lp.Green
    Tint.NOTE -> Lp.Cyan
    Tint.LOOK -> Lp.Amber
}

/**
 * Unknown tile ids fall back to the globe icon, so a new tile id still renders, with a generic
 * icon.
 */
private fun tileIcon(id: String): ImageVector = when (id) {
    "failed" -> LpIcons.lock
    "keys" -> LpIcons.key
    "crowdsec" -> LpIcons.shield
    else -> LpIcons.globe
}

/**
 * The clickable modifier is added only when onClick is non-null, so tiles without an action are
 * not exposed as buttons.
 */
@Composable
private fun TileView(t: GlanceTile, modifier: Modifier, onClick: (() -> Unit)? = null) {
    val tint = tintOf(t.tint)
    Column(
        modifier
            .insetGlass()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(tileIcon(t.id), null, Modifier.size(16.dp), tint)
            Spacer(Modifier.width(8.dp))
            OneLine(t.label, MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        OneLine(
            t.value,
            MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 26.sp),
            color = if (t.tint == Tint.LOOK) tint else Color.Unspecified,
        )
        Spacer(Modifier.height(4.dp))
        Text(t.sub, color = Lp.Faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * All three conditions must hold: status checks enabled in settings, SSH access, and a loaded
 * security document. When any fails, SecurityGlanceBody renders nothing.
 */
fun glanceShown(c: Controller, s: Server): Boolean {
    if (!c.settings.statusChecks || !c.hasSsh(s)) return false
    return c.security.doc(s) != null
}

/**
 * Without a loaded document the server is never flagged as needing a look.
 */
fun glanceLook(c: Controller, s: Server): Boolean {
    val d = c.security.doc(s) ?: return false
    return SecurityView.needsLook(d)
}

/**
 * The CrowdSec tile is tappable when the app can block on this server, or when CrowdSec is both
 * installed and running. The tap opens the blocks view first, then loads blocks in the background.
 * The failed tile is tappable only when at least one failed IP is listed. Every other tile returns
 * null and stays inert.
 */
private fun tapAction(c: Controller, s: Server, d: SecurityDoc?, scope: CoroutineScope, t: GlanceTile): (() -> Unit)? {
    if (t.id == "crowdsec" && (c.blocks.canBlock(s) || (d != null && d.csInstalled && d.csRunning))) {
        return { c.blocks.show(s); scope.launch { crowdsecTap(c, s) } }
    }
    if (t.id == "failed" && d?.failedByIp?.isNotEmpty() == true) {
        return { c.blocks.failedFor = s.id }
    }
    return null
}

@Composable
fun SecurityGlanceBody(c: Controller, s: Server) {
    // Because this returns before the remember calls, the pending removal and error text are
    // dropped while the glance is hidden and start fresh when it shows again.
    if (!glanceShown(c, s)) return
    val hub = c.security
    val d = hub.doc(s)
    val scope = rememberCoroutineScope()
    var removeKey by remember { mutableStateOf<KeyChange?>(null) }
    var error by remember { mutableStateOf("") }
    // This fallback yields at most one tile. For example, CrowdSec running with null decisions and
    // alerts shows "0" with "0 alerts in 24 hours"; when it is stopped, the tile reads "Stopped"
    // with the LOOK tint.
    val baseTiles = d?.let { SecurityView.tiles(it) } ?: run {
        val status = c.status[s.id]
        val crowdsec = status?.lp?.takeIf { it.crowdsecInstalled == true }
        listOfNotNull(crowdsec?.let { lp ->
            GlanceTile("crowdsec", if (lp.crowdsecRunning == true) "${lp.crowdsecDecisions ?: 0}" else "Stopped", if (lp.crowdsecRunning == true) "Blocked" else "CrowdSec", if (lp.crowdsecRunning == true) "${lp.crowdsecAlerts24h ?: 0} alerts in 24 hours" else "It is not protecting this server right now", if (lp.crowdsecRunning == true) Tint.CALM else Tint.LOOK)
        })
    }
    // Without CrowdSec on the server, the tile counts the blocks made from this app instead.
    val tiles = baseTiles.map {
        // A null document does not trigger the swap, because null == false is false. The value is
        // the number of this app's blocks; for example, three entries from mineFor show "3".
        if (it.id == "crowdsec" && d?.csInstalled == false && c.blocks.canBlock(s)) {
            GlanceTile("crowdsec", "${c.blocks.mineFor(s).size}", "Blocked",
                c.blocks.blocksWith(s) ?: "Blocked by you", Tint.CALM)
        } else it
    }
    // One shared measurer makes every tile the same height, across rows too.
    val eq = rememberEqualHeight()

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VSpace(12)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 640dp or wider all tiles sit in one row. Narrower layouts pair them, so three
            // tiles become a row of two and a row of one.
            if (maxWidth >= 640.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (t in tiles) {
                        TileView(t, Modifier.weight(1f).equalHeight(eq), tapAction(c, s, d, scope, t))
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    for (r in tiles.chunked(2)) {
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            for (t in r) {
                                TileView(t, Modifier.weight(1f).equalHeight(eq), tapAction(c, s, d, scope, t))
                            }
                            // The spacer takes the empty second slot, so a lone last tile keeps
                            // half the width instead of stretching.
                            if (r.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        if (d != null) {
            // Each added key gets its own prompt. Its "Yes" calls hub.accept for the whole server,
            // which is the same call the port prompt makes.
            for (k in d.keysAdded) {
                VSpace(10)
                EntryBox(false) {
                    Text("New SSH key: ${k.label}. Was this you?", color = Lp.Strong, style = MaterialTheme.typography.bodyMedium)
                    VSpace(8)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PillButton("Yes, it's mine", LpIcons.checkCircle, onClick = { scope.launch { acceptKeyChange(hub, s) { error = it } } }, modifier = Modifier.weight(1f), style = PillStyle.POSITIVE, compact = true)
                        // This only stores the key; the actual removal waits for the confirm
                        // dialog below.
                        PillButton("No, remove it", LpIcons.trash, onClick = { removeKey = k }, modifier = Modifier.weight(1f), style = PillStyle.DANGER, compact = true)
                    }
                }
            }
        }

        if (d != null) {
            for (pt in d.portsNew) {
                VSpace(10)
                EntryBox(false) {
                    Text("New port ${pt.port} is open. Is this expected?", color = Lp.Strong, style = MaterialTheme.typography.bodyMedium)
                    VSpace(8)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PillButton("Yes, it's fine", LpIcons.checkCircle, onClick = { scope.launch { acceptPortChange(hub, s) { error = it } } }, modifier = Modifier.weight(1f), style = PillStyle.POSITIVE, compact = true)
                        // Look only navigates to the health section and leaves the port
                        // unaccepted.
                        PillButton("Look", LpIcons.eye, onClick = { c.openSection(s, ServerSection.HEALTH) }, modifier = Modifier.weight(1f), style = PillStyle.TONAL, compact = true)
                    }
                }
            }
        }

        // The error stays until the next action reports; a successful action writes blank, which
        // hides it.
        if (error.isNotBlank()) {
            VSpace(8)
            NoteLine(error, Lp.Amber, LpIcons.warn)
        }

        // The sudo note comes from the server's capabilities and is independent of the security
        // document.
        val sudoNote = c.caps.of(s)?.sudoNote
        if (sudoNote != null) {
            VSpace(8)
            NoteLine(sudoNote, Lp.Amber, LpIcons.warn)
        }
    }

    // Confirm clears removeKey before launching, so the dialog closes at once while the removal
    // runs.
    removeKey?.let { k ->
        ConfirmDialog(
            title = "Remove this key?",
            body = "${k.label} will no longer be able to log in to ${s.name}. If it was yours, you can add it again later.",
            action = "Remove",
            onConfirm = { removeKey = null; scope.launch { removeKeyOnServer(c, s, k, hub) { error = it } } },
            onDismiss = { removeKey = null },
        )
    }
}

// Run after the blocks view opens: reads what CrowdSec has blocked on the server.
private suspend fun crowdsecTap(c: Controller, s: Server) {
    c.blocks.load(s)
}

// Accepts the server's current keys and ports as normal; says the error, or blank when it worked.
private suspend fun acceptKeyChange(hub: SecurityHub, s: Server, say: (String) -> Unit) {
    // A null result from accept means success and becomes blank, which clears any earlier error.
    say(hub.accept(s).orEmpty())
}

/**
 * Same body as acceptKeyChange, so a port answer also accepts the server's current keys.
 */
private suspend fun acceptPortChange(hub: SecurityHub, s: Server, say: (String) -> Unit) {
    say(hub.accept(s).orEmpty())
}

// Removes the key through the bank hub, says the result (blank if none), then polls the server.
private suspend fun removeKeyOnServer(c: Controller, s: Server, k: KeyChange, hub: SecurityHub, say: (String) -> Unit) {
    say(c.bank.removeKey(s, k.fingerprint).orEmpty())
    // The poll runs even when removal reported an error, so the document and prompts reflect the
    // server either way.
    hub.poll(s, true)
}
