package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** True while composing inside a popup entry. */
private val LocalInEntry: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Splits [text] into a head of whole sentences that fits within [limit] and the
 *  remaining sentences. The rest is null when the text is short enough (up to
 *  [limit] + 15 characters), has a single sentence, or nothing is left over. */
fun briefSplit(text: String, limit: Int = 100): Pair<String, String?> {
    // Texts up to limit + 15 characters stay whole, so a split never hides only a few characters:
    // with limit 100, a 115-character text is shown in full.
    if (text.length <= limit + 15) return text to null
    // The lookbehind keeps each sentence's own punctuation, so "Done. Next" splits into "Done."
    // and "Next".
    val sentences = Regex("(?<=[.!?])\\s+").split(text)
    if (sentences.size < 2) return text to null
    // The first sentence is always kept, even when it alone exceeds limit.
    var head = sentences[0]
    var used = 1
    while (used < sentences.size && (head + " " + sentences[used]).length <= limit) {
        head = head + " " + sentences[used]
        used++
    }
    val rest = sentences.drop(used).joinToString(" ")
    // A blank rest means nothing was held back, so no button is shown.
    return if (rest.isBlank()) text to null else head to rest
}

/** A brief line of text followed by a compact (i) button that shows the rest of
 *  the sentences. Inside a popup, outside an entry, the full text is shown as
 *  facts instead. */
@Composable
fun Brief(text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodySmall, color: Color = Color.Unspecified, limit: Int = 100) {
    // Inside a popup entry the brief form is still used.
    if (!LocalInPopup.current || LocalInEntry.current) {
        val (brief, more) = briefSplit(text, limit)
        if (more == null) {
            Text(
                brief,
                modifier,
                color = color,
                style = style,
            )
        } else {
            Row(modifier, verticalAlignment = Alignment.Top) {
                Text(
                    brief,
                    Modifier.weight(1f).padding(top = 6.dp),
                    color = color,
                    style = style,
                )
                InfoButton("More detail", more)
            }
        }
    } else {
        Facts(text)
    }
}

/** A shared height for a set of entries: keeps the tallest measured entry's
 *  height. Pair with `.equalHeight`. */
class EqualHeight {
    /**
     * Height in pixels; it only grows, so a shrinking entry keeps the others at the old maximum.
     */
    var max by mutableStateOf(0)
}

@Composable
fun rememberEqualHeight(): EqualHeight = remember { EqualHeight() }

/** Pin this element's minimum height to the shared [eq] height (see [EqualHeight]). */
fun Modifier.equalHeight(eq: EqualHeight): Modifier = composed {
    val density = LocalDensity.current
    // The pixel maximum is converted to dp through the current density.
    this.androidx_onSize(eq).heightIn(min = with(density) { eq.max.toDp() })
}

/** Records the measured height into [eq] when it is taller than the current maximum. */
private fun Modifier.androidx_onSize(eq: EqualHeight): Modifier =
    this.then(Modifier.onSizeChanged { val h = it.height; if (h > eq.max) { eq.max = h } })
