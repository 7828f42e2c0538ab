package org.zalvotix.admin.install

import org.zalvotix.admin.app.proposeHardening

/**
 * SSH hardening: a read-only key for background checks, and key-only SSH offered
 * as a preview first.
 */
object HardenStep : Step() {
    override val id = "harden"
    override val title = "Safer logins"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "Background checks keep using your own login, and SSH keeps the settings it has now."
    override fun applies(x: StepCtx): Boolean {
        if (!x.c.p.device.canRunSsh) return false
        val s = x.server ?: return false
        // Only for servers that are not a member's and that we reach over SSH ourselves,
        // on a plain direct path.
        if (s.paired?.isMember == true || !x.c.hasSsh(s)) return false
        // A null path counts as a direct path.
        return x.path == null || x.path == PathId.PLAIN
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // A server with no inventory entry also counts as hardened, because issue() is never
        // reached.
        val hardened = x.c.adopt.inventory[s.id]?.issue("ssh-hardening") == null
        // A root login the admin is known not to be able to use keeps this step open.
        val rootOk = !RootLogin.applies(x) || RootLogin.adminOk(x) != false
        return if (hardened && s.readOnlyKey && rootOk) StepStatus.Done("Read-only status key in use")
               else StepStatus.ToDo
    }

    /**
     * Offers the read-only key straight away when the server has no read-only key yet
     * and its inventory reports key-only SSH.
     */
    override fun autoFix(x: StepCtx, st: StepStatus): StepChoice? {
        // Using `!= false` also returns null when there is no server, since readOnlyKey is then
        // null.
        if (st !is StepStatus.ToDo || x.server?.readOnlyKey != false) return null
        // A missing server or inventory entry counts as not key-only, so nothing is offered.
        val readOnlyAlreadyInstalled = x.server?.let {
            x.c.adopt.inventory[it.id]?.keyOnly
        } == true
        return if (readOnlyAlreadyInstalled)
            StepChoice("readonly", "Install the read-only key") else null
    }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        if (choice.id == "hardening") {
            x.c.adopt.proposeHardening(s)
            return ActResult.Ok("Preview shown.")
        }
        if (choice.id == "root") {
            // With auto=1 the root step runs assuming the admin's own login. Otherwise the context
            // is reused unchanged.
            val ctx = if (choice.values["auto"] == "1")
                StepCtx(x.c, x.serverId, x.path, x.requester, assumeOwnLogin = true)
            else x
            return RootLogin.work(ctx, progress)
        }
        if (choice.id == "rootpwnew") {
            // A new root password is always made without assuming the admin's own login.
            val ctx = StepCtx(x.c, x.serverId, x.path, x.requester, assumeOwnLogin = false)
            val failed = RootLogin.makePassword(ctx, replace = true, progress = progress)
            return if (failed != null) ActResult.Failed(failed)
                   else ActResult.Ok("A new root password is kept in LibreVault.")
        }
        // Any other choice id, "readonly" included, installs the read-only key.
        val err = x.c.useReadOnlyKeyNow(s)
        return if (err == null) ActResult.Ok("Installed.") else ActResult.Failed(err)
    }

    /**
     * Only the read-only key is checked. Neither the hardening preview nor the root choices count.
     */
    override suspend fun verify(x: StepCtx) = Verified(x.server?.readOnlyKey == true, "")

    override fun explain(x: StepCtx) = Explain(
        "Use a read-only key for checks",
        "Background checks use a key that can only read the server's status.",
        listOf(
            StepChoice("readonly", "Install the read-only key", default = true),
            StepChoice("hardening", "Make SSH key-only",
                "Shown as a preview first.")
        ),
        "SSH hardening turns off passwords and port forwarding. The change is checked first " +
            "and never removes the last working key."
    )
}
