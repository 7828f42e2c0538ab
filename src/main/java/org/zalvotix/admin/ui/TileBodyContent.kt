package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Product

/**
 * The body of a product tile for [product]: the product's app icon (or the
 * fallback [mark], tinted by install status), the product title, an install
 * status line, and the optional [action] under it.
 */
internal class TileBodyContent(
    private val product: Product,
    /**
     * True installed, false not installed, null not known. When it is null,
     * [gaveUp] tells whether the check was abandoned, in which case the status
     * line says so; otherwise no status line is shown.
     */
    private val installed: Boolean?,
    private val gaveUp: Boolean,
    private val action: (@Composable () -> Unit)?,
    private val mark: ImageVector,
) {

    /**
     * Called with the caller's column as receiver, so the row and the action below it stack in
     * that column rather than in a new one.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A shipped app icon wins. Only the fallback mark is tinted: green when installed,
            // faint otherwise, including when the status is unknown.
            if (AppIcons.of(product.id) != null) {
                AppIconImage(product.id, 32.dp)
            } else {
                Icon(
                    imageVector = mark,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = if (installed == true) Lp.green else Lp.faint,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the text the width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                OneLine(product.title, MaterialTheme.typography.bodyLarge)
                when {
                    // A known result is checked first, so gaveUp is ignored whenever installed is
                    // true or false.
                    installed != null -> OneLine(
                        text = if (installed) "Installed" else "Not installed",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (installed) Lp.green else Lp.faint,
                    )
                    gaveUp -> OneLine(
                        text = "Couldn't check",
                        style = MaterialTheme.typography.bodySmall,
                        color = Lp.amber,
                    )
                }
            }
        }
        // The gap is added only with an action, so a tile without one ends at the status row.
        if (action != null) {
            Spacer(Modifier.height(10.dp))
            action()
        }
    }
}
