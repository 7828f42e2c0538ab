// Drafted against names that exist nowhere here (Tile, ProductTile, t, monoBold, whiteSoft, Product.display,
// openApplication, settleBadge, refreshApplicationPresence, Roles.presenceError). Nothing calls it.
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.model.Server

// MARK: - Software (installed apps)

/** Software: which products the server has and which can be installed, with a
 *  tile per product. "Available to install" counts products reported absent
 *  that are ZalvoTix itself or that sit beside an installed ZalvoTix. */
@Composable
fun InstalledCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val panel = Roles.has(s, Product.ZALVOTIX)
    val installed = Product.values().count { Roles.has(s, it) == true }
    // Roles.has is three-valued, and null means not known yet. So "== true" and "== false" both
    // leave unknown products out of the counts.
    val available = Product.values().count { Roles.has(s, it) == false && (it == Product.ZALVOTIX || panel == true) }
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
        val tiles = Product.values().map { p ->
            @Composable { cell: Modifier ->
                val has = Roles.has(s, p)
                // The order of the branches matters. A known true or false result wins over
                // gaveUp, which only applies while presence is still null.
                val tile = when {
                    // Other products get only their name, with no tile, until the panel is known
                    // to be installed. This holds while that check is still null too.
                    p != Product.ZALVOTIX && panel != true -> null   // nothing to say yet
                    has == true -> Tile(
                        status = "Installed", onClick = { c.openApplication(s, p) },
                        badge = c.setup.settleBadge(s.id, p),
                        note = "Open in browser. Stays signed in across the sidebar.",
                        menu = listOf("Manage updates online" to { c.openApplication(s, p) }),
                    )
                    has == false -> Tile(
                        status = "Install", style = PillStyle.FILLED,
                        onClick = { c.setup.installAt(s, p) },
                        hot = true,
                        badge = "On the panel".takeIf { p != Product.ZALVOTIX },
                        note = if (p == Product.ZALVOTIX)
                            "Runs on a second box of your own, off its own URL, off its own subdomain."
                        else "Runs on the panel's server, alongside the Libre apps.",
                    )
                    gaveUp -> Tile(
                        status = "Check again", onClick = { c.refreshApplicationPresence(s) },
                        badge = "Couldn't check".takeIf { p != Product.ZALVOTIX },
                        note = Roles.presenceError
                            ?: "The check failed and has stopped. Check again finds out.",
                    )
                    else -> Tile(
                        status = "Checking\u2026", disabled = true,
                        badge = "Checking".takeIf { p != Product.ZALVOTIX },
                        note = "Signing in and reading the server's service list.",
                    )
                }
                Column(
                    cell.widthIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The name is drawn white only when the product is installed, and softer white
                    // while it is absent or unknown.
                    t(p.display, monoBold, 13.sp, if (has == true) Color.White else whiteSoft)
                    if (tile != null) ProductTile(tile)
                }
            }
        }
        // The number of columns follows the available width.
        LookBoxWithConstraints(Modifier.fillMaxWidth()) {
            // Divides the maximum width by 120 to get the number of columns, so 500 gives 4. The
            // floor of 1 matters because chunked(0) throws.
            val cols = (constraints.maxWidth / 120).coerceAtLeast(1)
            val rows = tiles.chunked(cols)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                rows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { tile -> tile(Modifier.weight(1f)) }
                        // Pads a short last row with empty weighted spacers so its tiles keep the
                        // width of a full row. With 7 tiles in 3 columns, the last row is 1 tile
                        // and 2 spacers.
                        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
