package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A change to a server that waits for the admin to read [lines] and press confirm.
 */
class PendingChange(
    val serverId: String,
    val stepId: String,
    val title: String,
    val lines: List<String>,
    val keeps: String,
    val confirm: String,
    val choices: List<Choice> = emptyList(),
    /** When set, this text must be typed to unlock confirm. */
    val typeToConfirm: String? = null,
    /** Runs the change with the chosen keys and returns a message. */
    val run: suspend (choiceKeys: List<String>) -> String?,
) {
    /**
     * Confirm only unlocks in PREVIEW, so once the phase moves on it stays locked.
     */
    var phase by mutableStateOf(ChangePhase.PREVIEW)
    var message by mutableStateOf("")
    /**
     * Compared after trimming, and must match typeToConfirm exactly, case included.
     */
    var typed by mutableStateOf("")

    /** Whether confirm unlocks: at least one choice on when there are choices, and the text typed when one is required. */
    val canConfirm: Boolean get() = phase == ChangePhase.PREVIEW &&
        (typeToConfirm == null || typed.trim() == typeToConfirm) &&
        (choices.isEmpty() || choices.any { it.on })
}
