package org.zalvotix.admin.unlock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The unlock panel's state for one server. */
class UnlockPanel(val serverId: String) {
    /**
     * Starts at ASK, so a new panel accepts a passphrase and is not working. No phase is both
     * working and able to submit.
     */
    var phase by mutableStateOf(UnlockPhase.ASK)
    /** What the person reads: a question, or a line that says what happened. */
    var message by mutableStateOf("")
    /** Whether the person chose to remember. */
    var remember by mutableStateOf(false)
    /** Fingerprints shown for the person to confirm. */
    var fingerprints by mutableStateOf<List<String>>(emptyList())
    /** The server's public key lines, held while a host-key question is open.
     * Not observed by the UI, so not `by`. */
    var keyLines: String = ""
    /** Set when the screen goes away. */
    @Volatile var closed = false

    /** True while an attempt is in progress. */
    val working: Boolean get() = phase == UnlockPhase.CONNECTING ||
        phase == UnlockPhase.CHECKING || phase == UnlockPhase.STARTING

    /** True where a passphrase may be entered: asking, or a fresh try after a failure. */
    val canSubmit: Boolean get() = phase == UnlockPhase.ASK ||
        phase == UnlockPhase.WRONG || phase == UnlockPhase.FAILED

    /** The unlock channel answered while the password is offered to it: the password is now
     *  being checked. */
    fun offerPassword() {
        phase = UnlockPhase.CHECKING
    }
}
