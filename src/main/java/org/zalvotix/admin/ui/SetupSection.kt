/*
 * Compose pieces for a server's setup screen: a status badge, an icon for each setup step, a
 * trust-on-first-use panel and a Software card. The trust panel and the Software card both read a
 * Controller and a Server and send taps back through the controller's setup actions, so they keep
 * no state of their own. The Software card turns each product's nullable Roles.has answer into
 * summary counts and lays out one tile per product in a grid whose width sets the number of
 * columns.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PinPanel
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt

/** A state badge: nothing, an amber count of steps left, or a green tick once
 *  fully set up. */
@Composable
fun SetupBadge(badge: Badge, modifier: Modifier = Modifier) {
    // Badge.None draws nothing. Left caps the visible number at "9+", so 12 steps shows "9+",
    // while the content description still gets the real count through NeedsCount.needWords.
    when (badge) {
        Badge.None -> Unit
        is Badge.Left -> Box(
            modifier.size(20.dp).clip(CircleShape).background(Lp.amber)
                .semantics { contentDescription = NeedsCount.needWords(badge.n) },
            contentAlignment = Alignment.Center,
        ) { Text(if (badge.n > 9) "9+" else badge.n.toString(), color = Color(0xFF241A00), fontSize = 11.sp, fontWeight = FontWeight.Bold, style = centred(11.sp)) }
        Badge.Done -> Box(
            modifier.size(20.dp).clip(CircleShape).background(Lp.green.copy(alpha = 0.18f))
                .semantics { contentDescription = "Fully set up" },
            contentAlignment = Alignment.Center,
        ) { Icon(LpIcons.check, null, Modifier.size(12.dp), tint = Lp.green) }
    }
}

/** One step's icon. */
private fun stepIcon(id: String): ImageVector = when (id) {
    "reach" -> LpIcons.wifi
    "login" -> LpIcons.key
    "hostname" -> LpIcons.server
    "official" -> LpIcons.checkCircle
    "installed" -> LpIcons.download
    "provider" -> LpIcons.cloud
    "ports" -> LpIcons.terminal
    "crowdsec" -> LpIcons.shield
    "unlock-key" -> LpIcons.unlock
    "unlock-trust" -> LpIcons.lock
    "vpn" -> LpIcons.users
    "ssh-key" -> LpIcons.key
    "status-key" -> LpIcons.shield
    else -> LpIcons.checkCircle
}

/** The trust-on-first-use confirmation: show the fingerprint, wait for a yes. */
@Composable
fun PinBox(c: Controller, s: Server, pin: PinPanel) {
    // pin.at picks the wording: SshAt.MAIN reads "server" and any other value reads "unlock
    // address".
    val what = if (pin.at == SshAt.MAIN) "server" else "unlock address"
    InsetPanel {
        // While the read is busy, only the waiting note shows; the early return leaves out the
        // buttons, so nothing can be retried or trusted in the middle of a read.
        if (pin.busy) {
            NoteLine("Reading the $what's identity\u2026", Lp.cyan, LpIcons.clock); return@InsetPanel
        }
        // Blank keyLines means no key came back. The panel then shows pin.message, or "No answer."
        // when that is blank, and Try again restarts the read for the same pin.at.
        if (pin.keyLines.isBlank()) {
            NoteLine(pin.message.ifBlank { "No answer." }, Lp.amber, LpIcons.warn)
            VSpace(10)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton("Try again", LpIcons.refresh, { c.setup.startPin(s, pin.at) }, Modifier, PillStyle.FILLED)
                PillButton("Cancel", null, { c.setup.cancelPin() }, Modifier, PillStyle.OUTLINED)
            }
            return@InsetPanel
        }
        Text("The $what says it is:", style = MaterialTheme.typography.bodySmall)
        VSpace(6)
        pin.fingerprints.forEach { fp -> FingerprintText(fp); VSpace(4) }
        VSpace(8)
        Text("Compare it with what your provider's console or the install shows. Only say yes if it matches.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        VSpace(10)
        // A message that arrives together with keys shows in red just above the buttons.
        if (pin.message.isNotBlank()) { NoteLine(pin.message, Lp.red, LpIcons.warn); VSpace(8) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // trustPin receives only the server, not the fingerprints shown above.
            PillButton("Trust it", LpIcons.check, { c.setup.trustPin(s) }, Modifier, PillStyle.FILLED)
            PillButton("Cancel", null, { c.setup.cancelPin() }, Modifier, PillStyle.OUTLINED)
        }
    }
}

// MARK: - Software (installed apps)

/** Software: which products the server has and which can be installed, with a
 *  tile per product. "Available to install" counts products reported absent
 *  that are ZalvoTix itself or that sit beside an installed ZalvoTix. */
@Composable
fun InstalledCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // Roles.has gives a nullable answer where null means not yet known, so panel stays nullable
    // and the counts compare with == true and == false.
    val panel = Roles.has(s, Product.ZALVOTIX)
    val installed = Product.values().count { Roles.has(s, it) == true }
    // An absent product counts only if it is the panel product or the panel is installed. With the
    // panel absent, only the panel itself counts as available; with it installed, every absent
    // product counts.
    val available = Product.values().count { Roles.has(s, it) == false && (it == Product.ZALVOTIX || panel == true) }
    // A server id missing from appsGaveUp counts as not given up.
    val gaveUp = c.appsGaveUp[s.id] == true
    LpCard(modifier) {
        CardTitle(
            LpIcons.grid,
            "Software",
            if (Product.values().any { Roles.has(s, it) == null }) {
                if (gaveUp) "Couldn't check" else "Checking\u2026"
            } else listOf(
                "$installed installed",
                "$available available to install",
            ).joinToString(" \u00b7 "),
        ) {}
        VSpace(10)
        // Each tile is built once and later called with the modifier that sizes it in its row.
        val tiles = Product.values().map { p -> InstalledCardTile(s, p, panel, gaveUp, c) }
        // The number of columns follows the available width.
        LookBoxWithConstraints(Modifier.fillMaxWidth()) {
            // Divides the maximum width in dp by 120 dp to get the number of columns, so 500 gives 4. The
            // floor of 1 matters because chunked(0) throws.
            val cols = (with(LocalDensity.current) { constraints.maxWidth.toDp() } / 120.dp).toInt().coerceAtLeast(1)
            // Seven products at 4 columns give one row of 4 and one row of 3.
            val rows = tiles.chunked(cols)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                rows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { tile -> tile(Modifier.weight(1f)) }
                        // Weighted spacers pad a short last row, so a row of 3 in a 4-column grid
                        // gets one spacer and its tiles stay the same width as those in full rows.
                        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
