package org.zalvotix.admin.api

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One action on an edition page, e.g. Rebuild, Start, Stop.
 *
 * [command] is the command the action runs; [appliesTo] and [visibleFor]
 * decide for which servers it counts and is shown.
 */
class ExtAction(
    val id: String,
    val label: String,
    val command: String,
    val icon: ImageVector? = null,
    val danger: ExtDanger = ExtDanger.CHANGE,
    val about: String = "",
    /** Show the command's own output as the result. */
    val showsOutput: Boolean = false,
    val appliesTo: (EditionServer) -> Boolean = { true },
    val visibleFor: (EditionServer) -> Boolean = { true },
) {
    // A failing check throws IllegalArgumentException, so a bad action fails as soon as it is
    // constructed.
    init {
        checkId("action", id)
        // Every control character is rejected, including newline, so a label holds one line of at
        // most 40 characters.
        require(label.isNotBlank() && label.length <= MAX_LABEL && label.none { it.isISOControl() }) {
            "action '$id' needs a label of 1 to $MAX_LABEL plain characters"
        }
        // About text may run to 300 characters and keep newlines, unlike the label.
        require(about.length <= 300 && about.none { it.isISOControl() && it != '\n' }) {
            "action '$id' has a bad about text"
        }
        // Only forbid a NUL and other control characters. Newlines and tabs
        // are allowed so multi-line commands work too.
        require(command.isNotBlank() && command.length <= MAX_COMMAND &&
            command.none { it == '\u0000' || (it.isISOControl() && it != '\n' && it != '\t') }) {
            "action '$id' needs a command of plain text (up to $MAX_COMMAND characters)"
        }
    }

    companion object {
        const val MAX_LABEL = 40
        const val MAX_COMMAND = 2000
    }
}
