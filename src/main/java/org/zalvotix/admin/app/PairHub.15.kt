package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

class PairHub(
    private val controller: Controller,
) {
    val vpn = SnapshotStateMap<String, VpnInfo>()

    fun invite(link: AppLink.Invite) {
        // A second invite while one is still running is ignored, so two redeems never race on the
        // same phase and steps.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        pairedId = null
        beginSteps(network = true)
        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // The key pair is made before redeeming because the server is sent its public key.
            val k = Wg.generate(controller.p.crypto)
            val t0 = controller.p.now()
            controller.p.log("invite: redeeming on ${link.addresses.size} address(es)")
            val (r, used, why) = redeemOn(
                link.addresses, link.pins, true,
                {
                    // Step 1 is recorded only while no step has passed yet, so it is logged once
                    // even if this runs again for another address.
                    if (steps.at < 1) took("1 reaching the server")
                    steps.sent(controller.p.now())
                },
            ) { a, pin, t ->
                api.inviteRedeem(
                    a, link.code, k.publicKey, deviceName,
                    controller.p.device.kind, "0.41.61",
                    controller.enroll.deviceId(), pin, t,
                )
            }
            val elapsed = controller.p.now() - t0
            controller.p.log("invite: answer after ${elapsed}ms: ${when (r) {
                is AppResult.Ok -> "ok"
                is AppResult.Err -> r.code + if (r.offline) " (no answer)" else ""
            }}")
            when (r) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    steps.fail()
                    // With no answer, the server may still have taken the code, so the text
                    // suggests a new one rather than a retry.
                    if (r.offline) {
                        message = cantReach(link.name) +
                            " If it answered slowly, the code may be used up: make a new one."
                        detail = why
                    } else message = inviteWhy(r)
                    return@launch
                }
                is AppResult.Ok -> Unit
            }
            took("2 code checked, private connection and SSH key made by the server")
            steps.accepted(controller.p.now())
            if (!finish(
                    AppResult.Ok(r.value.redeemed),
                    link.serverId,
                    link.addresses.ifEmpty { listOf(used) },
                    link.pins, used,
                    false, network = true,
                )
            ) return@launch
            // The server is looked up by its paired id; if none matches, the network join, settle
            // and password prompt are all skipped.
            val s = controller.servers.firstOrNull { it.paired?.serverId == r.value.redeemed.serverId }
            val fromVpn = s?.let { joinVpn(it, k, r.value.vpn) }
            took("3 keys saved")
            steps.saved(controller.p.now())
            s?.let { settle(it, expectNetwork = false) }
            took("4 first look at the server")
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // A non-null note from joining the network replaces the success text.
            message = fromVpn ?: run {
                val who = r.value.redeemed.serverName.ifBlank { "this server" }
                "You are signed in. You see what $who gives you."
            }
            s?.let { askPassword(it.id) }
        }
    }

    // Turn a refused invite into plain words.
    private fun inviteWhy(r: AppResult.Err): String = when (r.code) {
        "vpn_off" ->
            "The server's private network is switched off, so a phone can't " +
                "join it yet. Switch it on in the server's settings, then try " +
                "the same code again."
        "slow_down" -> "Too many tries. Wait a few minutes, then try again."
        "bad_code" -> "That code didn't work. It may already be used, cancelled or out of time " +
            "(invites work once). Make a new one on the server and try again."
        else -> r.message.ifBlank { "The server refused the code." }
    }

    // Join the private network again with this device's own key.
    // Returns null when it worked, else a reason text.
    suspend fun rejoinNetwork(s: Server): String? {
        val mine = controller.networks.me()?.let { me ->
            controller.devices.privateKey(me)?.let { WgKeys(it, me.publicKey) }
        }
        if (mine == null) {
            controller.p.log("rejoin: this device has no key of its own for the network")
            return "This ${if (controller.p.device.kind == "android") "phone" else "computer"} " +
                "no longer has the key for ${s.name}'s private network. Pair again with a code."
        }
        // joinVpn returns null on success, so a non-null note means the network was not stored.
        val note = joinVpn(
            s, mine,
            InviteVpn(true, true, "", null, null, null, null, null, null, 25),
            admin = true,
        )
        controller.p.log("rejoin: ${if (note == null) "network stored" else "not stored"}")
        return note?.let { "${s.name} wouldn't give the network back from here. Pair again with a code." }
    }

}
