/*
 * Shows the current choice as a pill-shaped, clickable chip and opens a full-screen sheet of
 * options when tapped. OptionPicker keeps the open flag: a pick calls onPick and then clears it,
 * and a dismissal clears it as well. OptionSheet wraps OptionSheetContent in a dialog. PickerRow
 * puts a label beside the picker.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * lp-native option picker. It is an action control that opens to a flat
 * [OptionSheet] list.
 */
@Composable
fun <T> OptionPicker(
    title: String,
    options: List<PickOption<T>>,
    current: T,
    onPick: (T) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    tint: Color? = null,
) {
    // Remembered per call site; true keeps OptionSheet composed until close or pick resets it.
    var open by remember { mutableStateOf(false) }
    // Matching uses ==, so sel is null when no option's value equals current.
    val sel = options.firstOrNull { it.value == current }
    // Falls back to the first option, so options must be non-empty or first() throws
    // NoSuchElementException.
    val cur = sel ?: options.first()
    // Example: current matches nothing and placeholder is null, so the chip shows the first
    // option's icon and label.
    val showPlaceholder = sel == null && placeholder != null
    val shape = RoundedCornerShape(50)
    // A tinted chip gets its ink from chipInk with the palette; an untinted one uses white on the
    // primary fill.
    val ink = if (tint != null) chipInk(tint, Look.palette) else Color.White
    Row(
        modifier
            .then(if (tint != null) Modifier.iconBoxFill(tint, shape) else Modifier.primaryFill(shape))
            .clickable(role = Role.Button) { open = true }
            .heightIn(min = 36.dp)
            .padding(start = 12.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon and its gap are dropped while the placeholder text is shown.
        if (!showPlaceholder) { Icon(cur.icon, null, Modifier.size(16.dp), ink); Spacer(Modifier.width(6.dp)) }
        Text(if (sel == null && placeholder != null) placeholder else cur.label, color = ink, fontSize = 13.sp,
            fontWeight = FontWeight.Medium, maxLines = 1)
        Spacer(Modifier.width(4.dp))
        // The chevron carries the chip's spoken description, e.g. "Theme: Dark. Change".
        Icon(LpIcons.chevronDown, "${title}: ${if (showPlaceholder) placeholder else cur.label}. Change", Modifier.size(16.dp), ink)
    }
    // The pick callback runs onPick before closing, so the caller sees the value first.
    if (open) OptionSheet(title, options, current, { open = false }, { onPick(it); open = false })
}

/** A full-screen dialog listing the options; a tap on the backdrop closes it. */
@Composable
fun <T> OptionSheet(
    title: String,
    options: List<PickOption<T>>,
    current: T,
    close: () -> Unit,
    pick: (T) -> Unit,
) {
    LookDialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        // The box fills the dialog, and any tap its detector receives calls close.
        LookBoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { close() } }) {
            // OptionSheetContent returns a function that is invoked with this box scope; the cast
            // turns picked values back into T.
            @Suppress("UNCHECKED_CAST")
            OptionSheetContent(title, options, current, { pick(it as T) })(this)
        }
    }
}

/** A label + an [OptionPicker] on one row. */
@Composable
fun <T> PickerRow(
    label: String,
    title: String,
    options: List<PickOption<T>>,
    current: T,
    onPick: (T) -> Unit,
) {
    // Outside an entry box, the row wraps itself in one.
    if (!LocalInEntry.current) {
        // Re-enters PickerRow inside EntryBox; return stops this outer call from also drawing the
        // row.
        EntryBox { PickerRow(label, title, options, current, onPick) }; return
    }
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label the spare width, pushing the picker to the row's end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            color = Lp.faint)
        Spacer(Modifier.width(10.dp))
        OptionPicker(title, options, current, onPick)
    }
}
