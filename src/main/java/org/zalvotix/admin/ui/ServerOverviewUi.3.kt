package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a status chip in one of three layouts: a quiet chip, a chip with a copy
// action, or a plain meta chip.
@Composable
fun RowChip(ch: StatusChip, tap: (() -> Unit)?) {
    // Every branch attaches this probe to its outermost container, so rowChipOnSizeChanged
    // receives the chip's size whichever layout is drawn.
    val probe = Modifier.onSizeChanged { rowChipOnSizeChanged(ch, it) }
    when {
        // Order matters: quiet is checked first, so a quiet chip that also has copy set shows no
        // copy action.
        ch.quiet -> {
            // Borderless cyan chip with a plus glyph; clickable only when tap is set.
            Row(
                probe.height(chipHeight)
                    .clip(RoundedCornerShape(50))
                    .then(
                        if (tap != null) Modifier.clickable(
                            onClickLabel = ch.text, role = Role.Button, onClick = tap
                        ) else Modifier
                    )
                    .drawBehind { rowChipDrawBehind(this) }
                    .padding(horizontal = 9.dp),
                Arrangement.Start, Alignment.CenterVertically
            ) {
                Icon(LpIcons.plus, contentDescription = null,
                    Modifier.size(13.dp), tint = Lp.cyan)
                Spacer(Modifier.width(5.dp))
                // Labels stay on one line like every chip in the row.
                OneLine(
                    ch.text,
                    LocalTextStyle.current.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    color = Lp.cyan
                )
            }
        }
        ch.copy != null -> {
            // Copyable chip: the label part opens, the copy glyph at the right
            // edge puts ch.copy on the clipboard.
            val clip = LocalClipboardManager.current
            val c = LocalController.current
            Row(
                probe.height(chipHeight).chipFill(ch.tint),
                Arrangement.Start, Alignment.CenterVertically
            ) {
                Row(
                    Modifier.fillMaxHeight()
                        .clickable(onClickLabel = "Open ${ch.text}", role = Role.Button) {
                            // tap may be null. The label area then stays clickable and announced
                            // as "Open …" but does nothing.
                            tap?.invoke()
                        }
                        .padding(start = 9.dp, end = 4.dp),
                    Arrangement.Start, Alignment.CenterVertically
                ) {
                    ch.icon?.let {
                        Icon(it, contentDescription = null,
                            Modifier.size(13.dp), tint = ch.tint)
                        Spacer(Modifier.width(5.dp))
                    }
                    // The label never wraps.
                    OneLine(
                        ch.text,
                        chipText(12.sp, FontWeight.SemiBold),
                        color = ch.tint,
                        modifier = chipLift(Modifier)
                    )
                }
                // Copy is a sibling target, not nested in the label Row, so copying never also
                // fires tap. fillMaxHeight gives both targets the full chip height to hit.
                Box(
                    Modifier.fillMaxHeight()
                        .clickable(onClickLabel = "Copy", role = Role.Button) {
                            // The clipboard gets ch.copy, which may differ from the visible
                            // ch.text.
                            clip.setText(AnnotatedString(ch.copy))
                            // Without a controller the copy still happens, just with no
                            // confirmation.
                            c?.say("Copied.")
                        }
                        .padding(start = 4.dp, end = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(LpIcons.copy, contentDescription = "Copy",
                        Modifier.size(13.dp), tint = ch.tint)
                }
            }
        }
        else -> {
            // The Box carries the probe so MetaChip's size is reported without passing it a
            // modifier.
            Box(probe, Alignment.TopStart)
            { MetaChip(ch.text, ch.icon, ch.tint, onClick = tap) }
        }
    }
}
