package org.zalvotix.admin.app

/** This device's key line, for adding to a server. */
suspend fun Controller.deviceKeyLine(): String? = ssh.deviceKey(true)
