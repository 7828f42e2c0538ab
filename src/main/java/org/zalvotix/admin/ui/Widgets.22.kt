package org.zalvotix.admin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize

/** Marks a title as an accessibility heading. */
private fun Modifier.headingAccessibility(): Modifier =
    semantics { heading() }

/** Shrinks the hero title by 1 sp each time its text overflows, but never below 18 sp.
 *  No-op for the fixed hero sizes (big == true). */
private fun heroSizeFit(big: Boolean, size: MutableState<Float>, res: TextLayoutResult) {
    // Each overflowing layout lowers the size by 1 sp, which triggers another layout. This repeats
    // until the text fits or the size is no longer above 18. A 24 sp title that keeps overflowing
    // takes six passes to reach 18.
    if (!big && res.hasVisualOverflow && size.value > 18f) {
        size.value = size.value - 1f
    }
}

/** Plain text change: runs the typed text through [format] before reporting it. */
private fun formattedChange(onChange: (String) -> Unit, format: (String) -> String): (String) -> Unit =
    { onChange(format(it)) }

/** Tells a screen reader that the field holds a password. */
private fun Modifier.passwordAccessibility(): Modifier =
    semantics { password() }

/** Uses the field's label as its content description, unless the label is blank. */
private fun Modifier.labelAccessibility(label: String): Modifier =
    semantics {
        // A blank label sets no description at all, so the field never gets an empty one.
        if (label.isNotBlank()) contentDescription = label
    }

/** Grouped text change: the holder keeps the cursor where you were typing, and only a changed
 *  text is reported. */
private fun heldChange(now: TextFieldValue, format: (String) -> String, value: String,
                       onChange: (String) -> Unit, held: MutableState<TextFieldValue>): (TextFieldValue) -> Unit =
    { n ->
        val t = Typing.step(now, n, format)
        held.value = t
        if (t.text != value) onChange(t.text)
    }

/** Registers [text] with the page info while the caller is shown. */
private fun DisposableEffectScope.registerInfo(text: String): DisposableEffectResult {
    PageInfo.add(text)
    // The same text is removed on dispose, so the page info only holds entries for callers still
    // shown.
    return onDispose { PageInfo.remove(text) }
}

/** Raises the shared height to the tallest measured item. */
private fun growToFit(eq: EqualHeight, size: IntSize) {
    // The shared height only ever grows. It keeps the tallest height seen, even after that item is
    // gone.
    if (size.height > eq.max) {
        eq.max = size.height
    }
}

/** Slides the snackbar by its full height. */
private val fullOffset: (Int) -> Int = { it }
