/*
 * Moves SSH on a server off the public internet and onto its private network address, as one
 * optional install step. `applies` limits the step to servers that are not paired members and that
 * have SSH, a private address and cached firewall facts with `ufw` set. `look` reports Done only
 * when those cached facts list no public rule. `act` either records a keep choice or hands the
 * work to `sshVpn.close`, where a null result means success and any other value is the failure
 * text. `verify` calls `read` before checking the facts, and tests the private route with
 * `proveVpn` only once no public rule is left.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.model.plural

/**
 * Get SSH off the public internet, and reach it over the private network
 * instead. The private way is proven before anything is closed, and the
 * change is undone by itself if it goes wrong.
 */
object SshVpnStep : Step() {
    override val id = "sshvpn"
    override val title = "SSH over the VPN"

    /** Skipping it leaves SSH open to the internet, as it is now. */
    override fun optional(x: StepCtx) = true

    override fun skipNote(x: StepCtx) =
        "SSH stays open to the internet, as it is now."

    override fun applies(x: StepCtx): Boolean {
        val server = x.server ?: return false
        // A paired member is left alone.
        if (server.paired?.isMember == true) return false
        // All three must hold; a missing facts entry makes `ufw` null, so the step does not apply.
        return x.c.hasSsh(server) && x.c.sshVpn.vpnAddress(server) != null &&
                x.c.sshVpn.facts[server.id]?.ufw == true
    }

    override fun look(x: StepCtx): StepStatus {
        val server = x.server ?: return StepStatus.ToDo
        val facts = x.c.sshVpn.facts[server.id] ?: return StepStatus.ToDo
        return if (facts.publicRules.isEmpty())
            StepStatus.Done("SSH works over the private network only")
        else
            StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain {
        val server = x.server
        val preview = server?.let { x.c.sshVpn.preview(it) } ?: emptyList()
        // When the preview is empty, the body falls back to a fixed sentence instead of an empty
        // bullet list.
        val what = preview.joinToString("\n") { "• $it" }
            .ifBlank { "SSH is reached over the private network only." }
        return Explain(
            question = "Close SSH to the internet",
            body = what,
            info = "A server with SSH open to the internet is tried by " +
                  "strangers all day. Over the private network only this " +
                  "device (and your other devices) can reach it. The app " +
                  "proves the private way works before it closes " +
                  "anything.",
            choices = listOf(
                StepChoice("close", "Close it with the safety check",
                    "Tried first; undone by itself if it goes wrong.", default = true),
                StepChoice("keep", "Keep it open", "Nothing changes.")
            )
        )
    }

    override fun manual(x: StepCtx) = listOf(
        "Check you can log in over the private address: ssh " +
            "user@<its private address>.",
        "Let the private network in: sudo ufw allow from <its private " +
            "range> to any port <ssh port> proto tcp.",
        "Remove the public rule: sudo ufw status numbered, then sudo ufw " +
            "delete <number> for each rule that allows SSH from Anywhere.",
        "Test from another terminal before closing this one.")

    override suspend fun act(
        x: StepCtx,
        choice: StepChoice,
        progress: (String) -> Unit,
    ): ActResult {
        val server = x.server ?: return ActResult.Failed("There is no server yet.")
        // Keep never calls `close`; it only records the choice under this step's id.
        if (choice.id == "keep") {
            // SSH stays open to the internet; the choice is remembered.
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }
        // A null result counts as success; any other result is passed on as the failure message.
        return when (val result = x.c.sshVpn.close(server, progress)) {
            null -> ActResult.Ok("SSH is closed to the internet. It works over the private network.")
            else -> ActResult.Failed(result)
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        val server = x.server ?: return Verified(false, "No server yet.")
        x.c.sshVpn.read(server)
        // If facts still has no entry after `read`, the firewall counts as unreadable and
        // verification fails.
        val facts = x.c.sshVpn.facts[server.id]
            ?: return Verified(false, "Couldn't read the firewall.")
        val closed = facts.publicRules.isEmpty()
        // The private way is only proven once no public rule is left.
        val works = closed && x.c.sshVpn.proveVpn(server)
        // With two public rules left, for example, `works` is false and the message counts both
        // rules through `plural`.
        val what = if (closed) "No rule lets the internet reach SSH."
                   else "${plural(facts.publicRules.size, "rule")} still let " +
                        "the internet reach SSH."
        return Verified(works, what)
    }
}
