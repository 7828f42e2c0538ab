/*
 * Everything the relay page shows. problem holds a message when the status couldn't be read.
 */
package org.zalvotix.admin.app

class RelayView(
    val status: RelayStatus?,
    val servers: List<RelayServer>,
    val codes: List<RelayCode>,
    val config: RelayConfig?,
    val problem: String? = null,
) {
    var busy: Boolean = false
        private set
}
