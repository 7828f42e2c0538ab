package org.zalvotix.admin.app

/** Message for a server that must be updated before this device can get full access. */
fun updateForAdmin(server: String): String =
    "$server needs updating before this device can get full access. Update $server, then add the device again."
