package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Wg

/** Reading the vault backup link and this device's own address. */
object VaultLinkBackup {

    /** This device's tunnel address towards [bs]. The device is found through
     *  `me`, with the device named after this one as the fallback. Null means
     *  no plain IPv4 address could be found. */
    fun ownAddress(c: Controller, bs: Server): String? {
        // Any failure during the lookup gives null instead of throwing.
        val addr = runCatching {
            val name = DeviceNames.forThisDevice(c.p.device.kind, c.p.device.model)
            (c.networks.me()
                ?: c.devices.devices.find { it.name == name || it.name == Wg.nameFrom(name) })
                ?.peers?.find { it.serverId == bs.id }?.address?.substringBefore('/')?.trim()
        }.getOrNull()
        // Four dot-separated groups of one to three digits are required, so an IPv6 or empty
        // address gives null.
        return addr?.takeIf { it.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) }
    }

    /** The backup link from the server's JSON answer, if it is a single
     *  `zalvotix://backup` link without whitespace. */
    fun link(out: String): String? = LpCli.json(out)
        ?.let { o -> (o["link"] as? JsonPrimitive)?.takeIf { it.isString }?.content }
        ?.trim()?.takeIf { it.startsWith("zalvotix://backup") && it.none(Char::isWhitespace) }
}
