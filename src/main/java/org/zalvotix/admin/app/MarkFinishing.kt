/*
 * Sets the server's finishing entry to "Finishing setup", replacing any earlier text for that id.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal fun AutoSetupHub.markFinishing(s: Server) {
    c.pair.finishing[s.id] = "Finishing setup"
}
