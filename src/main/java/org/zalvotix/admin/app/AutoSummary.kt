/*
 * Holds one server's done, failed and needs-you lists plus a phase that Compose observes.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AutoSummary(
    val serverId: String,
    val done: List<String>,
    val failed: List<Pair<String, String>>,
    val needsYou: List<String>
) {
    /**
     * Compose state starting at AutoPhase.DONE, so reassigning phase recomposes whatever reads it.
     */
    var phase by mutableStateOf(AutoPhase.DONE)
}
