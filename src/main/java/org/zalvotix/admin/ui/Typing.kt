package org.zalvotix.admin.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Shapes what is typed into a text field by reformatting its text, and moves
 * the cursor to match the reformatted text.
 */
object Typing {

    /**
     * Applies [format] to [next] when its text differs from [before], placing the
     * cursor after the formatted form of the text that preceded it.
     */
    fun step(
        before: TextFieldValue,
        next: TextFieldValue,
        format: (String) -> String,
    ): TextFieldValue {
        // Text unchanged: only the cursor or selection moved, so keep it.
        if (next.text == before.text) return next

        val out = format(next.text)
        // Already in shape: nothing to reformat or reposition.
        if (out == next.text) return next

        // The cursor lands after the formatted form of the text that was before it.
        val keep = next.text.substring(0, next.selection.end.coerceIn(0, next.text.length))
        // format(keep) may come out longer than out, so the cursor is capped at the end of out.
        // With digits(4), typing "12a34" with the cursor after 'a' gives out "1234" and a cursor
        // at 2.
        val land = format(keep).length.coerceAtMost(out.length)

        // Any selection or composition range in next is dropped, and the cursor is collapsed.
        return TextFieldValue(out, selection = TextRange(land))
    }

    /** Digits only, at most [max] of them. */
    fun digits(max: Int): (String) -> String =
        { t -> t.filter { it.isDigit() }.take(max) }

    /** Lowercase without whitespace, at most [max] characters. */
    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { t -> t.filterNot { it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max) }

    /** Uppercase without whitespace, at most [max] characters. */
    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { t -> t.filterNot { it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max) }
}
