package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.selection.selectable
import org.zalvotix.admin.model.Server

/** A small coloured label such as "Recommended" or "Blocked", tinted by [hue]. */
@Composable
fun Tag(text: String, hue: Color = Lp.cyan, height: Dp = ChipHeight) {
    Box(
        Modifier.height(height).chipFill(hue).padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = chipInk(hue, Look.palette),
            fontSize = if (height < ChipHeight) 11.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A fact chip: an optional icon and a short text in [color]; tappable with [onClick]. */
@Composable
fun MetaChip(
    text: String,
    icon: ImageVector? = null,
    color: Color = Lp.muted,
    onClick: (() -> Unit)? = null,
    height: Dp = ChipHeight,
) {
    val ink = chipInk(color, Look.palette)
    Row(
        Modifier.heightIn(min = height).chipFill(color)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(13.dp), tint = ink)
        Text(text, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A wrapping line of coloured [Tag]s, one for each (text, colour) pair. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagLine(tags: List<Pair<String, Color>>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        tags.forEach { (text, tint) -> Tag(text, tint, 22.dp) }
    }
}

/** A wrapping row of chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A wrapping row of chips set apart from the text above it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipBox(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A chip with a text in [tint] and an optional icon. */
@Composable
fun Chip(text: String, tint: Color = Lp.cyan, icon: ImageVector? = null) {
    MetaChip(text, icon, tint)
}

/** A very small upper-case badge next to a name. */
@Composable
fun TinyBadge(text: String, tint: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(tint.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text.uppercase(), color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}

/** A small pill with a word in [tint]. */
@Composable
fun LpPill(text: String, tint: Color) {
    Tag(text, tint, 22.dp)
}

/** A person's role ("owner", "admin", "user") as a small badge. */
@Composable
fun RoleBadge(text: String) {
    val tint = when (text.lowercase()) {
        "owner" -> Lp.amber
        "admin" -> Lp.violet
        else -> Lp.muted
    }
    Tag(text, tint, 22.dp)
}

/** A round badge with a count in [tint]. */
@Composable
fun CountBadge(count: Int, tint: Color, modifier: Modifier = Modifier) {
    Box(
        modifier.sizeIn(minWidth = 20.dp, minHeight = 20.dp).clip(CircleShape).background(tint).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) { Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

/** A small round dot in [color]. */
@Composable
fun StatusDot(color: Color, modifier: Modifier = Modifier) {
    Box(modifier.size(8.dp).clip(CircleShape).background(color))
}

/** A chip with a small spinner, for something still being checked. */
@Composable
fun LoadingChip(text: String) {
    Row(
        Modifier.heightIn(min = ChipHeight).chipFill(Lp.muted).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        CircularProgressIndicator(Modifier.size(11.dp), color = chipInk(Lp.muted, Look.palette), strokeWidth = 1.5.dp)
        Text(text, color = chipInk(Lp.muted, Look.palette), fontSize = 12.sp, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * A chip to pick one of a few choices: an icon (or the [server]'s own mark) and a label, filled
 * in the accent while [selected].
 */
@Composable
fun ChoiceChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, server: Server? = null) {
    val tint = if (selected) Lp.cyan else Lp.muted
    val ink = chipInk(tint, Look.palette)
    Row(
        Modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(50)).chipFill(tint)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (server != null) ServerIcon(server, 18.dp) else Icon(icon, null, Modifier.size(16.dp), tint = ink)
        Text(
            label, color = ink, style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1,
        )
    }
}
