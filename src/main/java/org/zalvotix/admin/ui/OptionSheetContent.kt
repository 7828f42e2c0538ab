/*
 * Renders the option picker's body inside a BoxWithConstraints scope. A caller builds
 * OptionSheetContent with a title, the options, the current value and a pick callback, then
 * invokes it with the scope so the layout can read maxWidth and maxHeight. Width chooses between a
 * bottom sheet and a centred card; height caps the scrolling option list. Options render in list
 * order, and a row counts as selected when its value equals current. Tapping a row passes that
 * option's value to pick.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The body of the option picker — a titled, grouped, selectable list.
 *
 * On a narrow window the sheet sits at the bottom at full width; otherwise it
 * is a fixed-width card in the centre. The option list caps its own height at
 * a share of the window height ([LIST_MAX_FRACTION]) and scrolls within it, so
 * the title and the last option stay reachable.
 */
internal class OptionSheetContent(
    private val title: String,
    private val options: List<PickOption<*>>,
    private val current: Any?,
    private val pick: (Any?) -> Unit,
) {
    /**
     * The scope is taken as a parameter and entered with with(boxScope), which is what lets
     * Modifier.align resolve inside the Column and lets the code read maxWidth and maxHeight.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) = with(boxScope) {
        // Below 600dp the window counts as narrow: a 411dp-wide phone gets the bottom sheet, while
        // an 840dp tablet gets the 440dp centred card.
        val narrow = maxWidth < 600.dp
        // The list may take at most this share of the window height before it scrolls.
        val listMax = (maxHeight * LIST_MAX_FRACTION)
        // In narrow mode only the top corners are rounded, because the sheet's bottom edge sits
        // against the bottom of the window.
        val shape = if (narrow) androidx.compose.foundation.shape.RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        else androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
        // Placement comes first and glass is applied before navigationBarsPadding. As a result,
        // the sheet's surface extends behind the navigation bar while its content is pushed above
        // it.
        Column(
            modifier = Modifier
                .then(
                    if (narrow) Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    else Modifier.align(Alignment.Center).width(440.dp),
                )
                .glass(shape)
                .pointerInput(Unit) {}
                .then(if (narrow) Modifier.navigationBarsPadding() else Modifier)
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            if (narrow) {
                // The 40 by 4dp grab handle is drawn only in bottom-sheet mode.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(40.dp).height(4.dp)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(2.dp))
                        .background(Lp.cardBorder),
                )
                Spacer(Modifier.height(12.dp))
            }
            // The title sits outside the scrolling column, so it stays visible however long the
            // list is.
            Text(title, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Caps its height and scrolls past the cap.
            Column(
                modifier = Modifier.heightIn(max = listMax).verticalScroll(rememberScrollState()),
            ) {
                // A header appears whenever an option's group differs from the previous option's
                // group. For groups [A, A, null, B], index 0 gets header A with no top gap,
                // indices 1 and 2 get 8dp spacers, and index 3 gets header B with a 12dp top gap.
                // A group that recurs non-adjacently, as in [A, B, A], gets its header again.
                options.forEachIndexed { idx, option ->
                    // Section header when the group changes.
                    if (option.group != null && option.group != options.getOrNull(idx - 1)?.group) {
                        Text(option.group.uppercase(),
                            modifier = Modifier.padding(start = 12.dp, top = if (idx == 0) 0.dp else 12.dp, bottom = 6.dp),
                            color = Lp.muted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    } else if (idx > 0) {
                        // The spacer appears only from the second row on, so a first option
                        // without a group starts flush under the title.
                        Spacer(Modifier.height(8.dp))
                    }
                    // The comparison uses equals, so a null current selects an option whose value
                    // is null.
                    val isSel = option.value == current
                    // The clip, fill and border come before clickable, and the padding comes after
                    // it, so the whole 52dp-minimum row, padding included, is the tap target.
                    // Role.RadioButton exposes each row to accessibility services as one choice in
                    // a set.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .then(if (isSel) Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                                .background(Lp.cyanSoft)
                                .border(1.dp, Lp.cyan.copy(alpha = 0.55f),
                                    androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                                else Modifier.secondaryFill(androidx.compose.foundation.shape.RoundedCornerShape(14.dp)))
                            .clickable(role = Role.RadioButton) { pick(option.value) }
                            .heightIn(min = 52.dp)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A lead composable takes priority over the icon badge.
                        if (option.lead != null) {
                            option.lead()
                        } else {
                            // The badge icon's tint follows selection: cyan when chosen, muted
                            // otherwise.
                            IconBadge(option.icon, if (isSel) Lp.cyan else Lp.muted, size = 36.dp)
                        }
                        Spacer(Modifier.width(12.dp))
                        // Weight 1f gives the text column all leftover width, which pushes the
                        // check mark to the row's end.
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(option.label,
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        fontWeight = if (option.badge != null) FontWeight.SemiBold else FontWeight.Normal))
                                if (option.badge != null) {
                                    Spacer(Modifier.width(8.dp))
                                    Tag(option.badge)
                                }
                            }
                            // The secondary line is skipped when it is null, empty or whitespace
                            // only.
                            if (!option.line.isNullOrBlank()) {
                                Text(option.line, style = MaterialTheme.typography.bodySmall,
                                    color = Lp.faint)
                            }
                        }
                        // Only the selected row shows the check mark.
                        if (isSel) {
                            Spacer(Modifier.width(8.dp))
                            Icon(LpIcons.check, contentDescription = "Chosen", modifier = Modifier.size(20.dp),
                                tint = Lp.cyan)
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }

    /**
     * With a 800dp-tall window, LIST_MAX_FRACTION yields a list cap of 496dp.
     */
    private companion object {
        // Share of the window height the option list may take before it scrolls.
        const val LIST_MAX_FRACTION = 0.62f
    }
}
