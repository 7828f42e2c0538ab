package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult

class PairHub(internal val c: Controller) {
    /** Redeems the code of a LibreBackup link and saves the backup it grants. */
    fun backup(link: AppLink.Backup) {
        // A second call while a redeem is running is ignored; phase turns WORKING before the
        // coroutine starts, so repeated taps cannot launch two redeems.
        if (phase == PairPhase.WORKING) return
        val label = link.name.ifBlank { "the LibreBackup" }
        phase = PairPhase.WORKING
        message = "Looking for $label"
        c.scope.launch {
            detail = ""
            message = "Pairing"
            val wg = pendingWg()
            val sshPub =
                runCatching { c.enroll.devicePublic(true) }.getOrNull()
            if (sshPub == null) {
                phase = PairPhase.FAILED
                message = "This device could not make an SSH key for the LibreBackup. Try again."
                return@launch
            }
            // This server's private-network address, if it is a known server and has one.
            val self = c.servers.firstOrNull { it.id == link.serverId }
            val selfAddr = self?.let {
                runCatching { c.privateNet.addressFor(it)?.address }.getOrNull()
            }
            val (r, used, why) = redeemOn(link.addresses, link.pins, true) { host, pin, port ->
                val o = api.backupRedeem(
                    host, link.code, wg.publicKey, sshPub, deviceName,
                    c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, port,
                    selfAddr,
                )
                // A client error about the request or the source address is
                // retried once without the source address.
                if (selfAddr != null && o is AppResult.Err && !o.offline && o.status in 400..<500 &&
                    o.code in listOf("bad_request", "bad_source_address")
                ) {
                    // This retry sends no source address, and its result is returned as is, so a
                    // request is repeated at most once per host.
                    return@redeemOn api.backupRedeem(
                        host,
                        link.code,
                        wg.publicKey,
                        sshPub,
                        deviceName,
                        c.p.device.kind,
                        "0.41.61",
                        c.enroll.deviceId(),
                        pin,
                        port,
                    )
                }
                o
            }
            when (r) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    if (r.offline) {
                        message = cantReach(link.name.ifBlank { label })
                        detail = why
                        // When why is empty, trim drops the leading blank lines, so only the hint
                        // remains.
                        detail = "$detail\n\nIf $label now lists this device, make a new code there: this device keeps its keys, so the same device is used again.".trim()
                    } else message = r.message
                }
                is AppResult.Ok -> saveBackup(link, r.value, wg, sshPub, used)
            }
        }
    }

    /** Pins the host keys of [s], on the IO dispatcher. */
    private suspend fun pinHostKeys(s: Server) = withContext(c.p.io) {
        // Failures are returned inside the Result, not thrown.
        runCatching { c.enroll.pinHostKeys(s) }
    }
}
