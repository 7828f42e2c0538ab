package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Text field ───────────────────────────────────────────────────────────────

/**
 * Branded text field with support for masking, show-toggle, error,
 * placeholder, leading icon, and trailing slot.
 *
 * Without [format] the caller's [value] is shown as-is and edits go straight
 * to [onChange].
 *
 * With [format] the field keeps its own `TextFieldValue` (the text and the
 * caret position), which the caller's [value] replaces whenever the two
 * differ. On each keystroke the text is run through [format]; the caret is
 * placed after as many letters and digits as were before it, and the
 * letters and digits are reported via [onChange].
 */
@Composable
fun LpField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    placeholder: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
    allowShow: Boolean = true,
    error: String? = null,
    autofill: AutofillKind? = null,
    leading: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    format: ((String) -> String)? = null,
    /** Optional display-only transformation (e.g. grouping digits).
     *  The underlying [value] stays raw; only the rendering changes.
     *  Ignored while [secret] masks the field. */
    grouped: VisualTransformation = VisualTransformation.None,
) {
    // Reveal state for secret fields. It starts masked and is kept across recompositions.
    var shown by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth()) {
        // A blank label drops both the label text and its spacer.
        if (label.isNotBlank()) {
            Text(
                label, color = Lp.ink.copy(alpha = 0.9f),
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
        }
        // An empty placeholder passes no slot at all, rather than an empty Text.
        val ph: (@Composable () -> Unit)? = if (placeholder.isNotEmpty()) {
            { Text(placeholder, color = Lp.muted) }
        } else null
        // Once revealed, a secret field is drawn with grouped like any other field.
        val transform: VisualTransformation = when {
            secret && !shown -> PasswordVisualTransformation()
            // No mask → the caller's display-only [grouped] transformation.
            else -> grouped
        }
        val lead: (@Composable () -> Unit)? = if (leading != null) {
            { Icon(leading, contentDescription = null, modifier = Modifier.size(20.dp), tint = Lp.cyan) }
        } else null
        // For a secret field that can be revealed, the show toggle takes the trailing slot and
        // trailing is not shown.
        val trail: (@Composable () -> Unit)? = if (secret && allowShow) {
            { ShowPasswordToggle(shown) { shown = !shown } }
        } else trailing
        val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Lp.ink,
            unfocusedTextColor = Lp.ink,
            errorTextColor = Lp.ink,
            focusedContainerColor = Skin.field,
            unfocusedContainerColor = Skin.field,
            errorContainerColor = Skin.field,
            cursorColor = Lp.cyan,
            errorCursorColor = Lp.red,
            focusedBorderColor = Lp.cyan,
            unfocusedBorderColor = Skin.fieldEdge,
            errorBorderColor = Lp.red,
            focusedPlaceholderColor = Lp.muted,
            unfocusedPlaceholderColor = Lp.muted,
        )
        // Text filled in by autofill goes through [format] when one is set.
        val rawOnChange: (String) -> Unit = if (format != null) {
            { filled -> onChange(format(filled)) }
        } else onChange
        // Secret fields carry password semantics.
        val base = if (secret) {
            Modifier.semantics { password() }
        } else Modifier
        val withAf = if (autofill != null) base.autofillAs(autofill, rawOnChange) else base
        // Names the field after its label for accessibility services.
        val finalModifier = withAf
            .semantics {
                contentDescription = label
            }
            .fillMaxWidth()

        if (format == null) {
            // Plain model: the caller's string is shown as-is.
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = finalModifier,
                placeholder = ph,
                leadingIcon = lead,
                trailingIcon = trail,
                isError = error != null,
                visualTransformation = transform,
                singleLine = singleLine,
                minLines = minLines,
                shape = Skin.input,
                colors = colors,
            )
        } else {
            // Formatted model: the field holds its own TextFieldValue so the
            // caret survives reformatting; the caller's [value] wins whenever it
            // differs from the held text.
            val lpFieldStable = remember {
                // Remembered without keys, so this starting value is read only on first
                // composition. Later changes to value are picked up by the comparison below.
                mutableStateOf(
                    TextFieldValue(value, TextRange(value.length))
                )
            }
            // The held value is used only while its text matches the caller's value. Otherwise the
            // caller's text is shown with the caret at its end, and the held selection is dropped.
            val formattedValue = if (lpFieldStable.value.text == value) {
                lpFieldStable.value
            } else TextFieldValue(value, TextRange(value.length))
            OutlinedTextField(
                value = formattedValue,
                onValueChange = { tv ->
                    val newText = tv.text
                    val formatted = format(newText)
                    if (newText == formattedValue.text) {
                        // Only the caret or selection moved.
                        lpFieldStable.value = tv
                    } else if (formatted != value) {
                        // Taken from the formatted text, so any character that format drops is not
                        // reported.
                        val raw = formatted.filter { it.isLetterOrDigit() }
                        val previous = newText
                        // Counts letters and digits before the caret, not all characters, so
                        // separators that format inserts don't shift the caret. selection.end is
                        // clamped to the text length.
                        val digitsBeforeCaret = previous.substring(
                            0,
                            tv.selection.end.coerceAtMost(previous.length)
                        ).count(Char::isLetterOrDigit)
                        // Puts the caret right after the Nth letter or digit of the formatted
                        // text. For example, typing "1234" with the caret at 4, where format gives
                        // "123 4": the 4th digit sits at index 4, so the caret goes to 5. If the
                        // count is never reached, the caret stays at the end.
                        var consumed = 0
                        var newLen = formatted.length
                        for ((idx, ch) in formatted.withIndex()) {
                            if (ch.isLetterOrDigit()) {
                                consumed++
                                if (consumed == digitsBeforeCaret) {
                                    newLen = idx + 1
                                    break
                                }
                            }
                        }
                        onChange(raw)
                        lpFieldStable.value = TextFieldValue(
                            formatted, androidx.compose.ui.text.TextRange(newLen)
                        )
                    } else if (newText != value) {
                        // Format produced the caller's current value, so the typed text is kept
                        // unformatted and only its letters and digits are reported.
                        onChange(newText.filter { it.isLetterOrDigit() })
                        lpFieldStable.value = tv
                    }
                },
                modifier = finalModifier,
                placeholder = ph,
                leadingIcon = lead,
                trailingIcon = trail,
                isError = error != null,
                visualTransformation = transform,
                singleLine = singleLine,
                minLines = minLines,
                shape = Skin.input,
                colors = colors,
            )
        }
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = Lp.red, fontSize = 12.sp)
        }
    }
}
