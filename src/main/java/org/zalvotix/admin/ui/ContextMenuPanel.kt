package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders ONLY the visual rectangle of a menu + its items. It contains no
 * [androidx.compose.ui.window.Popup] and no window-positioning logic.
 * A `null` entry in [items] is drawn as a separator line.
 *
 * [shownHover] marks which row draws hover accent (-1 = none).
 */
@Composable
fun LpMenuPanel(
    items: List<LpMenuItem?>,
    modifier: Modifier = Modifier,
    shownHover: Int = -1,
) {
    val shape = RoundedCornerShape(12.dp)
    // IntrinsicSize.Max makes the panel only as wide as its widest row; widthIn keeps a floor
    // so short menus don't look cramped.
    val panelModifier = modifier
        .shadow(
            elevation = 6.dp,
            shape = shape,
            ambientColor = Color(0x33000000),
            spotColor = Color(0x66050C20),
        )
        .clip(shape)
        .background(Skin.cardBrush)
        .border(1.dp, Look.palette.accent.copy(alpha = 0.4f), shape)
        .width(IntrinsicSize.Max)
        .widthIn(min = 200.dp)
        .padding(6.dp)
    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // i counts separators too, so shownHover indexes the full items list; -1, an out-of-range
        // index or the index of a separator highlights no row.
        items.forEachIndexed { i, item ->
            if (item == null) {
                // The separator takes 11dp of height: a 1dp line with 5dp above and below.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 5.dp).height(1.dp)
                        .background(Look.palette.border)
                )
            } else {
                MenuRow(item, hovered = i == shownHover)
            }
        }
    }
}

/**
 * Hover comes from a real [androidx.compose.foundation.hoverable] on the row, not only a
 * caller-supplied state. The click handler is wired only on enabled rows.
 *
 * @param hovered forces the hover highlight on this row.
 */
@Composable
private fun MenuRow(item: LpMenuItem, hovered: Boolean) {
    // hoverable and clickable share this source, so pointer hover is collected from one place.
    // With indication = null, the background accent is the only hover feedback.
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Disabled rows never show the accent, whether the pointer is over them or shownHover points
    // at them.
    val showHover = item.enabled && (isHovered || hovered)
    val rowBase = Modifier.fillMaxWidth().height(34.dp).clip(RoundedCornerShape(8.dp))
        .background(if (showHover) Look.palette.accent.copy(alpha = 0.18f) else Color.Transparent)
        .hoverable(interaction)
    // Enabled rows get a click handler. Disabled rows do not.
    val clickable = if (item.enabled)
        Modifier.clickable(interaction, indication = null, onClick = remember(item) { { item.onClick() } })
    else
        Modifier
    Row(
        modifier = rowBase.then(clickable).padding(horizontal = 10.dp).alpha(if (item.enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Fixed icon slot, always rendered (empty for iconless rows) so labels line up.
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            item.icon?.let {
                Icon(imageVector = it, contentDescription = null, modifier = Modifier.size(16.dp), tint = Lp.cyan)
            }
        }
        Spacer(Modifier.width(10.dp))
        // Keeping labels to one line lets the intrinsic width measure the whole label and keeps
        // each row at 34dp.
        Text(item.label, color = Lp.ink, fontSize = 14.sp, softWrap = false, maxLines = 1)
        // A flexible gap pushes the (optional) hint to the row's right edge.
        Spacer(Modifier.weight(1f).widthIn(min = 24.dp))
        // An empty hint draws nothing, but the spacer before it remains.
        if (item.hint.isNotEmpty()) Text(item.hint, color = Lp.faint, fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
}
