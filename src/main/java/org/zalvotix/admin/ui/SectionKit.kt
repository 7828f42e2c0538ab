package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A round state mark: a check on green when [ok], else a "!" on amber. */
@Composable
fun StateMark(ok: Boolean, size: Int = 24) {
    // The colour and the spoken description both follow ok, so the mark never shows one state and
    // announces the other.
    val c = if (ok) Lp.green else Lp.amber
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(c).semantics {
            contentDescription = if (ok) "Fine" else "Needs a look"
        },
        contentAlignment = Alignment.Center
    ) {
        if (ok) {
            // The circle already carries the description, so the icon passes null and is not
            // announced twice. At the default size of 24 the check is 14.4dp.
            Icon(LpIcons.check, null, Modifier.size((size * 0.6f).dp), tint = Color(0xFF06281B))
        } else {
            // At size 24 the "!" is 14.88sp, near the icon's 60% share of the circle.
            Text(
                "!", color = Color(0xFF241A00), fontSize = (size * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                // Line height matches the font size and is trimmed on both
                // ends, so the glyph sits centred in the circle.
                style = TextStyle(
                    lineHeight = (size * 0.62f).sp,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both
                    )
                )
            )
        }
    }
}

/** A card tinted in the tone's colour; a plain tone is an ordinary card. */
@Composable
fun ToneCard(tone: Tone, content: @Composable ColumnScope.() -> Unit) {
    // A plain tone hands off to LpCard and returns, so toneColor is only asked for tinted tones.
    if (tone == Tone.PLAIN) { LpCard(content = content); return }
    val c = toneColor(tone)
    Column(Modifier.fillMaxWidth().iconBoxFill(c, RoundedCornerShape(22.dp)).padding(18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The flag is false here, where the column adds no spacing, and true in FoldLine and
        // OpenGroup, whose columns space children 8dp apart.
        CompositionLocalProvider(LocalGapsOwned provides false) { content() }
    }
}

/** A card whose header row folds and unfolds the content below it. */
@Composable
fun FoldLine(
    icon: ImageVector, title: String, summary: String,
    startOpen: Boolean = false, tint: Color = Lp.cyan,
    content: @Composable ColumnScope.() -> Unit) {
    // Remembered without a key, so startOpen is read only on first composition. Changing it later
    // does not fold or unfold the card.
    var opened by remember { mutableStateOf(startOpen) }
    LpCard {
        // The whole first line folds the card, and says which way it goes.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = if (opened) "Fold $title" else "Open $title",
                role = Role.Button) { opened = !opened },
            verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                // A blank summary leaves the title alone in the header rather than an empty second
                // line.
                if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.bodySmall,
                    color = Lp.muted, maxLines = 2)
            }
            // Its label repeats the header's fold state, which the click label already gives.
            Icon(if (opened) LpIcons.chevronUp else LpIcons.chevronDown,
                if (opened) "Fold" else "Open", Modifier.size(20.dp),
                tint = Lp.muted)
        }
        if (opened) {
            VSpace(10)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CompositionLocalProvider(LocalGapsOwned provides true) { content() }
            }
        }
    }
}

/** A titled card whose content is always shown, spaced 8dp apart. */
@Composable
fun OpenGroup(icon: ImageVector, title: String,
    content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        CardTitle(icon, title)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CompositionLocalProvider(LocalGapsOwned provides true) { content() }
        }
    }
}

/** An eye button that shows or hides a password. */
@Composable
fun ShowPasswordToggle(shown: Boolean, onToggle: () -> Unit) {
    TouchIconButton(onToggle) {
        Icon(
            if (shown) LpIcons.eyeOff else LpIcons.eye,
            if (shown) "Hide password" else "Show password",
            Modifier.size(20.dp), tint = Lp.cyan)
    }
}

/** The type a row's title wears - lit in the strong colour. */
val RowTitle: TextStyle
    @Composable get() = MaterialTheme.typography.bodyLarge.copy(
        color = Lp.strong, fontWeight = FontWeight.SemiBold)

/** A row with an icon or image, a title, an optional [line] under it and an
 *  optional trailing [chip]; clickable when [onClick] is given. */
@Composable
fun SRow(
    icon: ImageVector, title: String, line: String?, first: Boolean = false,
    tint: Color = Lp.cyan, onClick: (() -> Unit)? = null, danger: Boolean = false,
    art: ImageBitmap? = null, chip: @Composable (() -> Unit)? = null
) { EntryBox(first, if (onClick != null) Modifier.clip(RoundedCornerShape(14.dp))
    .clickable(role = Role.Button, onClick = onClick) else Modifier) {
    RowLayout(false, true, {
        // The thumbnail leads when there is one, else the icon gets the slot.
        if (art != null) Image(art, contentDescription = null,
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(7.dp)),
            contentScale = ContentScale.Crop)
        else IconBadge(icon, tint, 38.dp)
    }, {
        Column(Modifier.weight(1f)) {
            Text(title, style = RowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (danger) Lp.red else Lp.strong)
            // A null, empty or whitespace-only line drops the second text entirely.
            if (!line.isNullOrBlank()) Text(line, style = MaterialTheme.typography.bodySmall,
                color = Lp.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }, chip)
} }

/** A clickable row that leads somewhere: an optional state mark, then an arrow. */
@Composable
fun NavRow(icon: ImageVector, title: String, line: String?, onClick: () -> Unit,
    ok: Boolean? = null, first: Boolean = false,
    tint: Color = Lp.cyan) {
    SRow(icon, title, line, first, tint, onClick, chip = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null ok leaves out the mark and its spacer, leaving the arrow alone.
            if (ok != null) { StateMark(ok, 22); Spacer(Modifier.width(6.dp)) }
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    })
}

/** A row with a compact pill button after the line. */
@Composable
fun ActionRow(icon: ImageVector, title: String, line: String?, button: String,
    buttonIcon: ImageVector?, onClick: () -> Unit,
    style: PillStyle? = PillStyle.PRIMARY, enabled: Boolean = true, first: Boolean = false,
    tint: Color = Lp.cyan) {
    // No onClick is passed, so the row itself is not clickable; only the pill reacts. SwitchRow
    // and PickRow work the same way.
    SRow(icon, title, line, first, tint, chip = {
        PillButton(button, buttonIcon, onClick, Modifier, style ?: PillStyle.PRIMARY, enabled, true)
    })
}

/** A row whose one thing is a switch. */
@Composable
fun SwitchRow(icon: ImageVector, title: String, line: String?, checked: Boolean,
    onChange: (Boolean) -> Unit, first: Boolean = false, enabled: Boolean = true,
    tint: Color = Lp.cyan) {
    SRow(icon, title, line, first, tint, chip = {
        LpSwitch(checked, onChange, enabled, title)
    })
}

/** A row whose one thing is picking one of a few options. */
@Composable
fun <T> PickRow(icon: ImageVector, title: String, line: String?,
    options: List<PickOption<T>>, current: T, onPick: (T) -> Unit,
    first: Boolean = false, tint: Color = Lp.cyan) {
    SRow(icon, title, line, first, tint, chip = {
        OptionPicker(title, options, current, onPick)
    })
}

/** A sheet listing [items] as rows, with an optional loading line and a
 *  cancel button; picking an enabled item closes the sheet first. */
@Composable
fun OptionsSheet(
    title: String,
    sub: String?,
    items: List<MenuItem>,
    loading: String? = null,
    close: () -> Unit) {
    LpSheet(title, sub, close, icon = LpIcons.moreH) {
        if (loading != null) LoadingLine(loading)
        // Danger moves sort last.
        items.sortedBy { it.danger }.forEach { it ->
            SRow(it.icon, it.text, it.line,
                tint = when {
                    // Danger is checked before enabled, so a disabled danger item stays red but
                    // gets no click.
                    it.danger -> Lp.red
                    it.enabled -> Lp.cyan
                    else -> Lp.faint
                },
                danger = it.danger,
                onClick = if (it.enabled) remember(close, it) { {
                    // close runs before go, so the sheet is already closed even if go throws.
                    close()
                    it.go()
                } } else null)
        }
        // Cancel only closes the sheet and runs no item's action.
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}
