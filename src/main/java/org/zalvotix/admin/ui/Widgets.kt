package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.brand.Brand

/** Maximum page width. */
val PageMax = 720.dp

/** Gap under the title row. */
val TitleGap = 8.dp

/** Whether the screen body is dressed as a menu section. */
val LocalSectionSwitcher = staticCompositionLocalOf { false }

/** True inside a row that carries an edit affordance. */
val LocalInEntry = compositionLocalOf { false }

/** True while a screen owns its own vertical spacing. */
val LocalGapsOwned = compositionLocalOf { false }

/** Server icons and colours, looked up by name. */
val serverIcons: List<Pair<String, ImageVector>>
    get() = listOf(
        "server" to LpIcons.server,
        "drive" to LpIcons.drive,
        "home" to LpIcons.home,
        "cloud" to LpIcons.cloud,
        "shield" to LpIcons.shield,
        "globe" to LpIcons.globe,
        "grid" to LpIcons.grid,
        "bolt" to LpIcons.bolt,
    )

/**
 * Being a getter, this builds a fresh list on every read, including each lookup.
 */
val serverColours: List<Pair<String, Color>>
    get() = listOf(
        "cyan" to Lp.cyan,
        "violet" to Lp.violet,
        "green" to Lp.green,
        "amber" to Lp.amber,
        "red" to Lp.red,
    )

/**
 * An unknown or empty name falls back to the server icon. If a name were listed twice, the first
 * entry would win.
 */
fun iconOf(name: String): ImageVector =
    serverIcons.firstOrNull { it.first == name }?.second ?: LpIcons.server
/**
 * An unknown name falls back to cyan, so colourOf("pink") gives Lp.cyan.
 */
fun colourOf(name: String): Color =
    serverColours.firstOrNull { it.first == name }?.second ?: Lp.cyan

/** The brand mark: the white portal mark on a gradient tile. */
@Composable
fun Logo(size: Int, corner: Float = size / 3.2f) {
    // Clipping comes before the background so the gradient takes the rounded shape. At size 40 the
    // default corner is 40 / 3.2 = 12.5dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(corner.dp))
            .background(Brush.linearGradient(listOf(Lp.cyan, Look.palette.second))),
        contentAlignment = Alignment.Center,
    ) {
        // The mark fills 72% of the tile, which is 28.8dp on a 40dp tile.
        Image(
            imageVector = portalMark(Color.White),
            contentDescription = Brand.name,
            modifier = Modifier.size((size * 0.72f).dp),
        )
    }
}

/** A small icon for the screen header, picked from the title. */
private fun headerIcon(title: String): ImageVector = when {
    // Branches are tried top to bottom and the first match wins, so a broad prefix higher up takes
    // titles that a narrower test lower down would also match. Any other title gets the server
    // icon.
    title.startsWith("Add a server") || title.startsWith("Add an OVH") -> LpIcons.plus
    title == "Settings" -> LpIcons.gear
    title.startsWith("Import") -> LpIcons.download
    title.startsWith("Network") -> LpIcons.shield
    title.startsWith("Notifications") -> LpIcons.bell
    // Any title containing "OVH" that the branches above did not take lands here, whatever its
    // prefix.
    title.startsWith("Hosting") || title.contains("OVH") -> LpIcons.cloud
    title.startsWith("Rename") || title.startsWith("Edit") -> LpIcons.edit
    title.startsWith("Buy a domain") || title == "Domain" -> LpIcons.globe
    title.startsWith("Your hosting") || title.startsWith("Get a new") -> LpIcons.cloud
    title == "Done" -> LpIcons.checkCircle
    title.startsWith("About") -> LpIcons.infoCircle
    title.startsWith("Vault") -> LpIcons.lock
    title == "SSH keys" || title == "Add a key" -> LpIcons.key
    title.startsWith("Safer") || title.startsWith("SSH over") -> LpIcons.shield
    title.startsWith("Address") -> LpIcons.globe
    title.startsWith("Devices") -> LpIcons.users
    title == "Setup" -> LpIcons.checkCircle
    title.startsWith("Activity") -> LpIcons.bell
    title.startsWith("Companies") -> LpIcons.cloud
    title.startsWith("Install") -> LpIcons.download
    title.startsWith("Pairing") -> LpIcons.link
    title.startsWith("Hosting company") -> LpIcons.cloud
    title.startsWith("Manual setup") -> LpIcons.keyboard
    title.startsWith("Domain company") -> LpIcons.globe
    else -> LpIcons.server
}
