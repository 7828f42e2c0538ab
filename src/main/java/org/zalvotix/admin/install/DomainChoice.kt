package org.zalvotix.admin.install

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One domain choice: the domain, how its DNS is held, whether it should move,
 * and the last error shown for it.
 */
class DomainChoice(domain: String = "", dns: String? = null, move: Boolean = false) {
    /**
     * Compose state, so screens reading these fields redraw when they change.
     */
    var domain by mutableStateOf(domain)
    var dns by mutableStateOf(dns)
    var move by mutableStateOf(move)
    var error by mutableStateOf("")
    /**
     * Only the exact value "manual" counts; null does not.
     */
    val manual get() = dns == "manual"
}
