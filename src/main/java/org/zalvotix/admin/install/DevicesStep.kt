/*
 * A setup step that hands the user off to the server's people section so phones or computers can
 * join its private network. It is always optional. It applies to servers that are not already
 * paired as members. It counts as done when either this device's own network link to the server is
 * up, or any VPN device or peer is recorded for that server.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection

/** Put devices onto the server's private network. */
object DevicesStep : Step() {

    override val id = "devices"
    override val title = "Devices and VPN"

    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "Private apps stay reachable only from the server's own network."

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // isMember != true also lets an unpaired server through. A backup server counts only when
        // runsZalvoTix is true, so null rules it out.
        return s.paired?.isMember != true && (!isBackupServer(x) || s.runsZalvoTix == true)
    }

    /**
     * The checks run in order: this device's live link first, then saved VPN devices with a peer
     * for this server, then the peer list keyed by server id. A missing peer entry counts as
     * empty.
     */
    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (x.c.networks.upFor(s.id)) {
            // Only the exact kind "android" is called a phone; every other kind, including an
            // empty one, reads as computer.
            val kind = if (x.c.p.device.kind == "android") "phone" else "computer"
            return StepStatus.Done("This $kind is on the private network")
        }
        val codes = x.c.settings.vpnDevices.any { d -> d.peers.any { it.serverId == s.id } }
        val joins = (x.c.settings.vpnPeers[s.id] ?: emptyList()).isNotEmpty()
        if (codes || joins) return StepStatus.Done("Devices are on its private network")
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Add devices",
        body = "Put this phone or computer on the server's private network.",
    )

    /**
     * Adds nothing by itself. It only switches the section and screen and always returns Ok, so
     * whether the step counts as finished is left to verify.
     */
    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        x.c.section = ServerSection.PEOPLE
        x.c.screen = Screen.Home
        return ActResult.Ok()
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
