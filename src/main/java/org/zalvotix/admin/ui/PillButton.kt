package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The house button: a rounded pill drawn in one of the [PillStyle] treatments.
 *
 * While [busy] it shows a spinner and [busyLabel] (or [text]) and ignores taps, unless
 * [invokeOnBusy] lets a tap through anyway (to bring a running prompt back to the front).
 * [compact] makes it shorter and narrower, for use inside rows; so does [LocalCompactButtons].
 */
@Composable
fun PillButton(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.PRIMARY,
    enabled: Boolean = true,
    compact: Boolean = false,
    busy: Boolean = false,
    busyLabel: String? = null,
    invokeOnBusy: Boolean = false,
) {
    val small = compact || LocalCompactButtons.current
    val shape = RoundedCornerShape(50)
    val p = Look.palette
    val tappable = enabled && (!busy || invokeOnBusy)
    val ink = pillInk(style)
    val fill = when (style) {
        PillStyle.PRIMARY -> Modifier.buttonFill(shape)
        PillStyle.FILLED -> Modifier.buttonFill(shape, primary = false)
        PillStyle.TONAL -> Modifier.chipFill(p.accent, shape)
        PillStyle.OUTLINED -> Modifier.secondaryFill(shape, enabled)
        PillStyle.DANGER -> Modifier.dangerFill(shape)
        PillStyle.POSITIVE -> Modifier.positiveFill(shape)
        PillStyle.WARN -> Modifier.warnFill(shape)
    }
    Row(
        modifier
            .heightIn(min = if (small) 34.dp else 44.dp)
            // A disabled filled pill fades; the outlined one already dims its own fill.
            .alpha(if (enabled || style == PillStyle.OUTLINED) 1f else 0.5f)
            .then(fill)
            .clickable(enabled = tappable, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 12.dp else 18.dp, vertical = if (small) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconSize = if (small) 16.dp else 18.dp
        if (busy) {
            CircularProgressIndicator(Modifier.size(iconSize), color = ink, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(iconSize), tint = ink)
        }
        Text(
            if (busy) busyLabel ?: text else text,
            color = if (enabled || style != PillStyle.OUTLINED) ink else ink.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelLarge.copy(fontSize = if (small) 13.sp else 15.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Label and icon colour that reads on each pill treatment. */
private fun pillInk(style: PillStyle): Color = when (style) {
    PillStyle.PRIMARY -> buttonInk(true)
    PillStyle.FILLED -> buttonInk(false)
    PillStyle.TONAL -> chipInk(Look.palette.accent, Look.palette)
    PillStyle.OUTLINED -> Lp.ink
    PillStyle.DANGER, PillStyle.POSITIVE, PillStyle.WARN -> Color.White
}
