package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of the disk key screen: which [Phase] it is in, the
 * last disk inspection, and the message, busy and note flags shown with it.
 */
class DiskKeyView {
    /**
     * Starts in CHECKING; every write through these delegates is observed by Compose and redraws
     * whatever reads it.
     */
    var phase by mutableStateOf(Phase.CHECKING)
    /**
     * Null until an inspection is stored.
     */
    var inspection by mutableStateOf<DiskInspection?>(null)
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)

    /** A short status line; [noteBad] marks it as an error. */
    var note by mutableStateOf("")
    var noteBad by mutableStateOf(false)

    enum class Phase { CHECKING, READY, ASK, NONE, UNREACHABLE }
}
