/*
 * Holds the repair step selections as Compose state, so readers recompose when a flag is toggled.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which of the repair steps you choose to run. */
class RChoices(
    sshKey: Boolean = true,
    unlockKey: Boolean = true,
    newRootPassword: Boolean = true,
    resetWebui: Boolean = false,
) {
    var sshKey by mutableStateOf(sshKey)
    var unlockKey by mutableStateOf(unlockKey)
    var newRootPassword by mutableStateOf(newRootPassword)
    var resetWebui by mutableStateOf(resetWebui)
    /**
     * True if any of the first three flags is set; resetWebui alone does not count.
     */
    val any: Boolean get() = sshKey || unlockKey || newRootPassword
}
