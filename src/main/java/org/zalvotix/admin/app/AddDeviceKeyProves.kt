package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Does this device's key now log in to this machine? False when there is
 *  no device identity to try it with. */
suspend fun EnrollHub.addDeviceKeyProves(server: Server): Boolean {
    // Without a device identity there is nothing to test, so the answer is false.
    val who = deviceWho() ?: return false
    return proves(server, who)
}
