package org.zalvotix.admin.app

/** One scan of the host keys offered at [ip]:[port]. */
internal suspend fun Wizard.scanPinHostKeys(ip: String, port: Int): String =
        c.ssh.scanHostKeys(ip, port, 20000)
