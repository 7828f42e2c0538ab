/*
 * Runs forgetHeals and then healSsh on the server, and ends with checkOne so the check follows
 * every step.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

suspend fun fixSshKey(controller: Controller, server: Server, access: AccessPart) {
    controller.pair.forgetHeals()
    controller.pair.healSsh(server)
    // The extra unlock-key fix runs only for unlockkey with no note.
    if (access.key == "unlockkey" && access.note == null) NeedsYou.fixUnlockKey(controller, server)
    controller.checkOne(server)
}
