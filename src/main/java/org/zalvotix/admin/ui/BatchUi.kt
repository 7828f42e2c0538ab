package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus

/**
 * The three names here must match the words returned by who() so the sheet describes what the chip
 * shows.
 */
const val WHO_INFO =
    "The chip says who looks after this: Automatic keeps it right by itself, " +
        "Check only just tells you when something is off, and I'll do it myself " +
        "leaves it entirely to you."

/** StatusCard tone → the colour shared by its icon, bubble and text. */
@Composable
fun toneColor(t: Tone): Color = when (t) {
    Tone.GOOD -> Lp.green
    Tone.WARN -> Lp.amber
    Tone.BAD -> Lp.red
    Tone.PLAIN -> Lp.cyan
    Tone.FINISH -> Lp.orange
}

/**
 * The "what's happening" card: icon (or [badge]), bold title, sub-line, and —
 * when [who] is given — a "who looks after it" chip.
 *
 * Per-page controls come in as named slots:
 *  - [infoTitle] + [info]: an ℹ button opening a "what is this?" sheet
 *  - [guide]: handed to that ℹ button along with [info]
 *  - [action]: shown at the end of the header row
 *  - [content]: the step's own section cards / facts, below the header
 */
@Composable
internal fun StatusCard(
    tone: Tone,
    title: String,
    line: String? = null,
    icon: ImageVector = tone.icon,
    infoTitle: String? = null,
    info: String? = null,
    guide: String? = null,
    action: (@Composable () -> Unit)? = null,
    who: WhoSpec? = null,
    /** Shorter [line] for the narrow layout; without it [line] is kept. */
    shortLine: String? = null,
    badge: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The tone colour drives the bubble, the sub-line and the card fill. The title always stays
    // Lp.strong.
    val color = toneColor(tone)
    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier.fillMaxWidth().iconBoxFill(color, shape).padding(16.dp),
    ) {
        // BoxWithConstraints sees the card's own width: below 420dp the row
        // goes narrow (smaller bubble, shorter chip words), below 400dp the
        // chip shows only its icon so the title keeps the room.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val narrow = maxWidth < 420.dp
            // With a 410dp card, narrow is true and iconOnly is false, so the chip keeps short
            // words. At 390dp both are true and only the icon and chevron remain.
            val iconOnly = maxWidth < 400.dp
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bubble shrinks from 44dp to 28dp when narrow. The icon and badge text shrink
                // with it.
                Box(
                    Modifier.size(if (narrow) 28.dp else 44.dp).clip(CircleShape)
                        .border(1.5.dp, chipInk(color, Look.palette).copy(alpha = 0.8f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (badge != null) {
                        Text(
                            badge,
                            color = chipInk(color, Look.palette),
                            fontSize = if (narrow) 11.sp else 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    } else {
                        Icon(
                            icon, null,
                            modifier = Modifier.size(if (narrow) 16.dp else 22.dp),
                            tint = chipInk(color, Look.palette),
                        )
                    }
                }
                Spacer(Modifier.width(if (narrow) 6.dp else 12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title, color = Lp.strong, fontWeight = FontWeight.Bold,
                        fontSize = if (narrow) 15.sp else 17.sp,
                        modifier = Modifier.semantics { heading() },
                    )
                    if (line != null) {
                        Text(
                            if (narrow && shortLine != null) shortLine else line,
                            color = chipInk(color, Look.palette).copy(alpha = 0.9f),
                            fontSize = 13.sp,
                        )
                    }
                }
                if (who != null) {
                    Spacer(Modifier.width(6.dp))
                    WhoChip(
                        who.mode, who.onPick, who.autoAvailable,
                        compact = true, short = narrow, iconOnly = iconOnly,
                    )
                }
                // The action sits between the chip and the ℹ button, so the ℹ button stays at the
                // row's end.
                action?.invoke()
                if (info != null) {
                    // Without infoTitle, the sheet is titled with the card's title.
                    InfoButton(infoTitle ?: title, info, guide = guide)
                }
            }
        }
        if (content != null) {
            Spacer(Modifier.height(Spacing.cardGap))
            // The content's column owns the gaps between its rows.
            CompositionLocalProvider(LocalGapsOwned provides true) {
                // rowGap spaces the content's rows, and the provider above tells them not to add
                // gaps of their own.
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), content = content)
            }
        }
    }
}

/** A cyan refresh icon button. */
@Composable
fun RefreshButton(description: String, onClick: () -> Unit) {
    TouchIconButton(onClick = onClick) {
        Icon(LpIcons.refresh, description, Modifier.size(20.dp), Lp.cyan)
    }
}

/** A row of fact chips; nothing is shown when every fact is null. */
@Composable
fun FactChips(vararg facts: Triple<String, ImageVector, Color>?) {
    // Null facts are left out.
    val shown = facts.filterNotNull()
    // Returning early emits no ChipRow at all, so an all-null call leaves no empty row behind.
    if (shown.isEmpty()) return
    ChipRow { shown.forEach { (text, icon, color) -> MetaChip(text, icon, color) } }
}

/**
 * A titled card grouping related steps, with a count chip in its header.
 * [tintCard] colours the whole card in the tone instead of just its icon
 * bubble.
 *
 * [collapsible] + [startOpen] let the group fold its rows away behind the
 * header.
 */
@Composable
fun SetupGroup(
    tone: Tone,
    icon: ImageVector,
    title: String,
    count: Int,
    collapsible: Boolean = false,
    startOpen: Boolean = true,
    tintCard: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // remember reads startOpen only on first composition, so later changes to it don't reopen or
    // fold the group.
    var open by remember { mutableStateOf(startOpen) }
    val color = if (tone == Tone.PLAIN) Lp.cyan else toneColor(tone)
    val shape = RoundedCornerShape(22.dp)
    // With tintCard false or a PLAIN tone, only the card fill falls back to cyan. The icon bubble
    // and count chip still use the tone colour.
    Column(
        Modifier.fillMaxWidth().iconBoxFill(
            if (tone == Tone.PLAIN || !tintCard) Lp.cyan else color,
            shape,
        ).padding(14.dp),
    ) {
        // Clip comes before clickable so the press ripple keeps the rounded corners. Without
        // collapsible, the header takes no taps, so startOpen false leaves the rows hidden.
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (collapsible) Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { open = !open }
                    else Modifier,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(34.dp).iconBoxFill(color, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), chipInk(color, Look.palette)) }
            Spacer(Modifier.width(12.dp))
            Text(
                title, color = Lp.strong, fontWeight = FontWeight.Bold, fontSize = 17.sp,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // The 28dp minimum keeps a one-digit count a rounded pill. Counts like 120 widen it
            // through the horizontal padding.
            Box(
                Modifier.height(24.dp).widthIn(min = 28.dp).chipFill(color).padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(count.toString(), color = chipInk(color, Look.palette), style = chipText(12.sp, FontWeight.Bold))
            }
            if (collapsible) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                    if (open) "Hide" else "Show",
                    Modifier.size(18.dp), Lp.muted,
                )
            }
        }
        // The group's column owns the gaps between its rows.
        if (open) {
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CompositionLocalProvider(LocalGapsOwned provides true) { content() }
            }
        }
    }
}

/** A 40x40dp tinted icon button; [danger] tints it red. */
@Composable
fun SmallIconButton(
    icon: ImageVector,
    description: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val tint = if (danger) Lp.red else Lp.cyan
    Box(
        Modifier.size(40.dp).iconBoxFill(tint, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, description, Modifier.size(18.dp), chipInk(tint, Look.palette)) }
}

/** "Who looks after it" in words, for each mode. */
fun who(m: StepMode): String = when (m) {
    StepMode.AUTO -> "Automatic"
    StepMode.CHECK -> "Check only"
    StepMode.MANUAL -> "I'll do it myself"
}

/**
 * "Who looks after it" — a chip showing the step's mode; tapping it opens a
 * menu to pick another one. Automatic is offered only when [autoAvailable].
 */
@Composable
fun WhoChip(
    mode: StepMode,
    onPick: (StepMode) -> Unit,
    autoAvailable: Boolean = true,
    modifier: Modifier = Modifier,
    /** Leaves out the "Who looks after it: " prefix. */
    compact: Boolean = false,
    /** Short words and tighter padding. */
    short: Boolean = false,
    /** Only the icon and chevron; the content description still names the mode. */
    iconOnly: Boolean = false,
    /** The words for a mode, used in the chip and in the menu. */
    words: (StepMode) -> String = ::who,
) {
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)
    // TopStart anchors the menu to the chip's start.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The description sits on the clickable row, so the icons inside pass null and are not
        // read twice.
        Row(
            Modifier.heightIn(min = 34.dp).iconBoxFill(Lp.cyan, shape)
                .semantics {
                    // Name the full words even when iconOnly strips them from
                    // the visible row.
                    contentDescription = "Who looks after it: " + words(mode) + ". Tap to change."
                }
                .clickable(role = Role.Button) { open = true }
                .padding(
                    start = if (iconOnly || short) 9.dp else 12.dp,
                    top = 0.dp,
                    end = if (!short && !iconOnly) 8.dp else 4.dp,
                    bottom = 0.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(modeIcon(mode), null, Modifier.size(15.dp), chipInk(Lp.cyan, Look.palette))
            if (!iconOnly) Spacer(Modifier.width(6.dp))
            if (!compact && !iconOnly) Text(
                "Who looks after it: ", chipLift(Modifier),
                color = Lp.muted, maxLines = 1, style = chipText(12.sp),
            )
            if (!iconOnly) Text(
                if (short) when (mode) { StepMode.AUTO -> "Auto"; StepMode.CHECK -> "Check"; StepMode.MANUAL -> "Manual" } else words(mode),
                chipLift(Modifier),
                color = Lp.strong, maxLines = 1,
                style = chipText(12.sp, FontWeight.Bold),
            )
            Icon(LpIcons.chevronDown, null, Modifier.size(16.dp), chipInk(Lp.cyan, Look.palette))
        }
        LpDropdownMenu(open, { open = false }) {
            // Modes are listed in enum order. When the current mode is AUTO but Automatic isn't
            // available, no item is shown with the tick.
            StepMode.values().forEach { m ->
                if (m != StepMode.AUTO || autoAvailable) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                words(m),
                                fontWeight = if (m == mode) FontWeight.Bold else FontWeight.Normal,
                            )
                        },
                        onClick = { onPick(m); open = false },
                        leadingIcon = {
                            Icon(modeIcon(m), null, tint = if (m == mode) Lp.cyan else Lp.muted)
                        },
                        trailingIcon = {
                            if (m == mode) Text("✓", color = Lp.cyan)
                        },
                    )
                }
            }
        }
    }
}

/**
 * "Who looks after it" for one setup step — the picker, offering Automatic only
 * when the step has an automatic fix.
 */
@Composable
fun StepWhoChip(step: InstallStep, x: StepCtx, modifier: Modifier = Modifier) {
    // Automatic is offered if the step's autoFix gives a fix for either a to-do or a wrong status.
    // A fix for only one of them is enough.
    val autoAvailable = step.autoFix(x, StepStatus.ToDo) != null ||
        step.autoFix(x, StepStatus.Wrong("")) != null
    // The mode is read and written by step.id, so steps sharing an id share one mode.
    WhoChip(x.mode(step.id), { x.setMode(step.id, it) }, autoAvailable, modifier = modifier)
}
