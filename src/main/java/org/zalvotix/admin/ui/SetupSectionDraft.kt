// Still out of the build: the tiles InstalledCard (SetupSection.kt) first drew inline, one per product.
// They stand on a tile kit nothing here has (Tile with status/badge/note/menu/hot/disabled, ProductTile,
// t), on Controller.openApplication, ServerSetup.settleBadge, Controller.refreshApplicationPresence and
// Roles.presenceError, none of which has a source for its data in the tree. InstalledCard now takes the
// project's own tile for it, InstalledCardTile (with TileBodyContent), which the same card state feeds.
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

/** InstalledCard's inline tiles as first written ([panel] and [gaveUp] are the card's own values). */
private fun installedCardDraftTiles(c: Controller, s: Server, panel: Boolean?, gaveUp: Boolean): List<@Composable (Modifier) -> Unit> {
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
        return tiles
}
