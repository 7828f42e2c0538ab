package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

/**
 * Removes [person] from [server] and reports the outcome through [controller].
 * A non-null result from the hub is an error message, shown with the flag set.
 */
suspend fun removePersonAndSay(hub: BackupServerHub, server: Server, person: BsPerson, controller: Controller) {
    // A non-null value means the removal failed; null means it succeeded.
    val err = hub.removePerson(server, person)
    if (err != null) {
        controller.say(err, true)
        // Return here so a failed removal is never followed by the success message.
        return
    }
    controller.say("Removed.")
}
