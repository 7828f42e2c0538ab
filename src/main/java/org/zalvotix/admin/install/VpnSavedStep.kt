package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.model.plural

/**
 * Step: the VPN configs of this server's peers and whether this device keeps
 * them, so a config can be given again.
 */
object VpnSavedStep : Step() {
    override val id = "vpnsaved"
    override val title = "VPN configs"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "Configs made outside the app can't be given again."

    override fun applies(x: StepCtx): Boolean {
        // The step applies only for an admin with a selected server, and only when that server has
        // listed peers or app devices.
        if (!admin(x)) return false
        val s = x.server ?: return false
        return (x.c.settings.vpnPeers[s.id].orEmpty()).isNotEmpty() ||
            x.c.devices.devicesOf(s).isNotEmpty()
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val peers = (x.c.settings.vpnPeers[s.id].orEmpty())
        val seen = x.c.settings.keyFacts[s.id]?.handshakes.orEmpty()
        val findings = KeyBank.vpnFindings(peers, seen, x.c.p.now().toLong())

        // A bad finding outranks every other check, so it shows Wrong even when every config is
        // kept.
        findings.firstOrNull { it.bad }?.let { return StepStatus.Wrong(it.text) }

        val mine = x.c.devices.devicesOf(s)
        // Devices whose private key is not kept here
        val imported = mine.count { x.c.devices.privateKey(it) == null }
        // Peers on the server that no device of this app matches
        val listedOnly = peers.count { peer -> mine.none { it.publicKey == peer.publicKey } }

        if (imported > 0) return StepStatus.ToDo
        // For example, with two peers that both match app devices and no findings, the result is
        // Done.
        if (listedOnly == 0 && findings.isEmpty()) {
            return StepStatus.Done(
                if (mine.isEmpty()) "No devices of yours yet" else "${plural(mine.size, "config")} on this device"
            )
        }
        // Only the first finding joins the outside-peer sentence, separated by a space; either
        // part may be absent.
        val note = listOfNotNull(
            listedOnly.takeIf { it > 0 }?.let {
                "${plural(it, "peer")} made outside the app (configs not kept by this app)."
            },
            findings.firstOrNull()?.text,
        ).joinToString(" ")
        return StepStatus.Found(note, listOf(
            KEEP_IT,
            StepChoice("devices", "Open People"),
        ))
    }

    override fun explain(x: StepCtx) = Explain(
        "VPN configs",
        "Each device's config, kept on this device so it can be given again. A new device gets a new peer.",
        listOf(StepChoice("devices", "Open People", default = true)),
        "A config's private key belongs to one device. Giving a saved one to another device is offered, but a new peer is the default.",
    )
    override fun manual(x: StepCtx) = listOf(
        "Open People on this server.",
        "Add each device from the app so its config is kept.",
        "Remove peers no device uses.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult =
        if (choice.id == "keep") {
            // Any choice other than keep, such as devices, falls to the else branch and opens
            // People on the Home screen.
            x.choose(id, "keep"); ActResult.Ok("Left as it is.")
        } else {
            x.c.section = ServerSection.PEOPLE; x.c.screen = Screen.Home; ActResult.Ok()
        }

    override suspend fun verify(x: StepCtx): Verified = Verified(detect(x) is StepStatus.Done)
}
