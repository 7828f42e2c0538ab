package org.zalvotix.admin.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows [size] characters, then a gap, then [size], and so on, and still hands back the raw string.
 *
 * It is a transformation rather than something done to the text, so the value itself has no gaps in it.
 */
internal class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = buildString {
            raw.forEachIndexed { i, c ->
                if (i > 0 && i % size == 0) append(sep)
                append(c)
            }
        }
        return TransformedText(AnnotatedString(out), mapping(raw.length, out.length))
    }

    // One separator every [size] characters, so a position moves by one for each group crossed.
    fun mapping(length: Int, shown: Int): OffsetMapping = object : OffsetMapping {
        // With size 4, "abcdefgh" shows as "abcd efgh": offset 4 stays 4, before the gap, and
        // offset 5 becomes 6.
        override fun originalToTransformed(offset: Int): Int =
            (offset + if (offset <= 0) 0 else (offset - 1) / size).coerceIn(0, shown)
        // With size 4, shown offset 5 (just after the gap) maps back to 4, and 6 maps back to 5.
        override fun transformedToOriginal(offset: Int): Int =
            (offset - offset / (size + 1)).coerceIn(0, length)
    }

    /**
     * Equal by size and separator, so a fresh instance matches the last one.
     */
    override fun equals(other: Any?): Boolean =
        other is GroupedText && other.size == size && other.sep == sep
    override fun hashCode(): Int = 31 * size + sep.code
}
