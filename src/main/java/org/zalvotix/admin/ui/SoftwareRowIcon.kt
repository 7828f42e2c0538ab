package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddItem

/** The icon shown for one software row. */
@Composable
internal fun SoftwareRowIcon(item: AddItem, tint: Color) {

    // The real logo for apps we know; the fallback badge for anything new.
    if (AppIcons.of(item.id) != null) {
        AppIconImage(item.id, size = 36.dp)
        // Return here so the fallback badge is not drawn too; both paths use 36 dp.
        return
    }
    IconBadge(icon(item.id), tint = tint, size = 36.dp)
}

/** The fallback badge's icon: the product's mark, as on the installed tiles, else a generic one. */
private fun icon(id: String): androidx.compose.ui.graphics.vector.ImageVector = when (id) {
    "zalvotix" -> LpIcons.home
    "backupsink" -> LpIcons.drive
    "librepost" -> LpIcons.mail
    "connect" -> LpIcons.link
    else -> LpIcons.cubes
}
