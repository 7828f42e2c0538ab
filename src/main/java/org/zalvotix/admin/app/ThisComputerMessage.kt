/*
 * Imports a device's config into NetworkManager through a temporary file and reports the result as
 * a message.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.VpnDevice

/** Hand a saved config to this computer's NetworkManager and say what happened. */
internal suspend fun DevicesHub.addToThisComputerMessage(device: VpnDevice, conf: String): String {
    val path = c.p.local.runtimeDir() + "/" + fileName(device)
    try {
        c.p.local.writePrivate(path, conf)
        val r = c.p.local.run(
            listOf("nmcli", "connection", "import", "type", "wireguard", "file", path),
            timeoutMs = 20000,
        )
        // On failure, shows stderr's first nonblank line, or stdout's if stderr is blank, capped
        // at 160 characters.
        return if (r.exit == 0) {
            "Added to this computer as ${fileName(device).removeSuffix(".conf")}. " +
                "Switch it on from your network menu."
        } else {
            "NetworkManager said: ${r.err.ifBlank { r.out }.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(160)}"
        }
    } finally {
        // Runs even when the import throws, so the config file never stays behind.
        c.p.local.delete(path)
    }
}
