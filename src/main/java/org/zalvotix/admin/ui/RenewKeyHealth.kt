package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller

/** Asks the controller's SSH refresh hub for a fresh reading, tagged "renew". */
internal suspend fun renewKeyHealth(c: Controller) {
    // Any exception from refresh reaches the caller; nothing is caught here.
    c.sshRefresh.refresh("renew")
}
