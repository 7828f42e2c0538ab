package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.model.Server

/**
 * Tile for one product on an installed server: a fallback icon for the product
 * and the action that fits the server's role state for it.
 */
@Composable
internal fun InstalledCardTile(
    server: Server,
    product: Product,
    hasLp: Boolean?,
    gaveUp: Boolean,
    controller: Controller,
): @Composable (Modifier) -> Unit {
    return { m ->
        val has = Roles.has(server, product)
        // No else: a new Product needs an icon here to compile.
        val fallback = when (product) {
            Product.ZALVOTIX -> LpIcons.home
            Product.BACKUP      -> LpIcons.drive
            Product.LIBREPOST   -> LpIcons.mail
        }
        // Branch order matters: a present role gets a button only for ZalvoTix with a web URL;
        // other present products reach null.
        val action: (@Composable () -> Unit)? = when {
            has == true && product == Product.ZALVOTIX && !server.webUrl.isNullOrBlank() ->
                { { PillButton("Open portal", LpIcons.open, { controller.openUrl(server.webUrl) }, Modifier.fillMaxWidth()) } }
            // Setup launches for ZalvoTix, or for other products once the server has
            // ZalvoTix; otherwise a no-op pill.
            has == false && (product == Product.ZALVOTIX || hasLp == true) ->
                { { PillButton("Launch setup", LpIcons.rocket, { controller.installProduct(server, product) }, Modifier.fillMaxWidth()) } }
            has == false ->
                { { PillButton("See instructions below", LpIcons.bolt, {}, Modifier.fillMaxWidth()) } }
            // Null means unknown; after giving up, retry clears the give-up mark, then rechecks.
            has == null ->
                if (gaveUp) {
                    { PillButton("Try again", LpIcons.refresh, { controller.appsGaveUp.remove(server.id); controller.check(server) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY) }
                } else {
                    { PillButton("Checking\u2026", LpIcons.refresh, {}, Modifier.fillMaxWidth()) }
                }
            else -> null
        }
        EntryBox(modifier = m) {
            TileBodyContent(product, has, gaveUp, action, fallback).invoke(this)
        }
    }
}
