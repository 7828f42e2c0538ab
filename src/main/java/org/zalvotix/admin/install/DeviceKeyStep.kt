package org.zalvotix.admin.install

import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.status.SshMode

/**
 * This device's own key on the server, added with the server's spare key.
 */
object DeviceKeyStep : Step() {
    override val id = "devicekey"
    override val title = "This device's key"

    override fun applies(x: StepCtx) = admin(x) && reachable(x) && x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (x.c.enroll.enrolledOn(s)) return StepStatus.Done("Its own key logs in; LibreVault holds the server's key")
        // This is reached only when the device is not enrolled. When there is no server key but
        // the kept key is anything other than NONE, the step returns waitKeeper's status instead
        // of offering choices.
        if (x.c.sshMode[s.id] == SshMode.OK && x.c.secretsAvailable && x.c.enroll.serverKey(s) == null &&
                x.c.enroll.keptKey(s) != EnrollHub.KeptKey.NONE) {
            return waitKeeper(x.c)
        }
        // Reachable, but this device has no spare key for the server yet:
        // offer to keep things as they are or to make a new spare key.
        if (x.c.sshMode[s.id] == SshMode.OK && x.c.secretsAvailable &&
                x.c.enroll.serverKey(s) == null) {
            return StepStatus.Found(
                "This device doesn't have the spare key yet.",
                listOf(
                    KEEP_IT,
                    StepChoice(
                        "enrol",
                        "Make a new spare key for this server",
                        "Adds one new line to the server's list of allowed keys and keeps the " +
                            "key here.",
                    ),
                ),
            )
        }
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Enrol this device",
        body = "This device gets its own key on the server, added with the spare key and proved.",
        choices = listOf(
            StepChoice("enrol", "Enrol this device", default = true),
            StepChoice("regenerate", "Regenerate the server's key",
                "New key, proved, saved; the old one goes after you confirm."),
        ),
        info = "The private half of this device's key never leaves it. The spare key is " +
            "what lets a new device add its own.",
    )

    override fun autoFix(x: StepCtx, st: StepStatus) =
        if (st is StepStatus.ToDo && x.c.secretsAvailable)
            StepChoice("enrol", "Enrol this device") else null

    override fun manual(x: StepCtx) = listOf(
        "Copy this device's public key from Settings, SSH.",
        "Add it to ~/.ssh/authorized_keys of the server's login.",
        "Press Check again here.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // Every choice, including "keep", stops here when secrets are unavailable, returning the
        // LibreVault line for the current secrets status.
        if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))

        // "keep" is recorded with x.choose, and act returns before anything runs on the server.
        if (choice.id == "keep") { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
        if (choice.id == "regenerate") {
            progress("Making the new key and proving it")
            // regenerate returns an error message, or null on success.
            return x.c.bank.regenerate(s)?.let { ActResult.Failed(it) }
                    ?: ActResult.Ok("The new key works and is saved. Confirm to remove the old one.")
        }

        progress("Enrolling")
        if (x.c.enroll.serverKey(s) == null) {
            // The server key is made only when missing; background runs pass false as the last
            // argument, and interactive runs pass true.
            x.c.enroll.ensureServerKey(s, true, !x.background)?.let {
                return ActResult.Failed(it)
            }
        }
        // Any choice id other than "keep" or "regenerate", including "enrol", ends here; a
        // non-null result from enrolOne becomes the failure message.
        return x.c.enroll.enrolOne(s)?.let { ActResult.Failed(it) } ?: ActResult.Ok("This device's key works.")
    }

    /**
     * Passes only when detect reports Done; any other status fails verification.
     */
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
