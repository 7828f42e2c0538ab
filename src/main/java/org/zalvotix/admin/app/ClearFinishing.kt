/*
 * Removes the server's entry from c.pair.finishing, and only when shown is true.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal suspend fun AutoSetupHub.clearFinishing(shown: Boolean, s: Server) {
    if (shown) {
        c.pair.finishing.remove(s.id)
    }
}
