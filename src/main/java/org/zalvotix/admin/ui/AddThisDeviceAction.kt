/*
 * Wraps hub.addThisDevice for user name on server s as a suspend action that returns its nullable
 * String.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

internal class AddThisDeviceAction(
    private val hub: UsersHub,
    private val s: Server,
    private val name: String,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? = hub.addThisDevice(s, name)
}
