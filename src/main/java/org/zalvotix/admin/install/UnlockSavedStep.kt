/*
 * Decides whether the disk-unlock step shows for an admin's server, reports how far the disk
 * password and the unlock key are kept, and carries out the chosen action. look runs its checks in
 * order (server, secret keeper, saved password, key fingerprint) and returns at the first that
 * fails. act dispatches on the choice id, and verify passes only when detect reports Done. Saving
 * needs the secret keeper to be available before a password is read, and an empty password opens
 * the password box instead of checking it.
 */
package org.zalvotix.admin.install

import kotlin.collections.listOf
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.brand.Brand

/**
 * The checker shows this step only when there is a disk unlock to handle.
 */
object UnlockSavedStep : Step() {

    override val id = "unlocksaved"
    override val title = "Disk unlock"

    override fun applies(x: StepCtx): Boolean {
        if (!admin(x)) return false
        val s = x.server ?: return false
        // The step also applies to a server that has no unlock set but was encrypted here, through
        // the "encrypt" marker in madeHere.
        return s.unlock != null || "encrypt" in s.madeHere
    }

    override fun counts(x: StepCtx): Boolean = true

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (!x.c.secretsAvailable) return noKeeper(x.c)

        // When the password isn't saved, a missing disk password gives a Wrong status, and any
        // other case waits on the keeper.
        if (!x.c.savedUnlock(s)) {
            return if (x.c.diskPasswordMissingToDo(s))
                StepStatus.Wrong("The disk password isn't kept yet, so a restart waits for you.")
            else
                waitKeeper(x.c)
        }

        // A server with no recorded unlock key fingerprint passes this check; only a recorded
        // fingerprint that differs from the key's current one leads to the Found status.
        val key = s.unlockKeyFp == null || x.c.keys.fingerprint(s) == s.unlockKeyFp
        if (!key) {
            return StepStatus.Found(
                "The disk password is kept; ${Brand.name}'s unlock key isn't.",
                listOf(KEEP_IT, StepChoice("addkey", "Add ${Brand.name}'s unlock key", "Shown as a preview first."))
            )
        }
        return StepStatus.Done(
            if (x.c.diskUnlock.automatic(s)) "Kept in LibreVault · unlocks automatically"
            else "Kept in LibreVault"
        )
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Disk unlock",
        body = "The disk password is checked against the server (it does not restart) and kept only by LibreVault.",
        info = "The password is proved with the server's own disk tool over SSH, " +
            "sent as input and never written anywhere on the server or in any log. " +
            "With Unlock automatically on, ${Brand.name} sends it when the server asks after a restart, " +
            "while LibreVault is unlocked.",
        choices = listOf(
            StepChoice("save", "Check and save", default = true),
            StepChoice("addkey", "Add ${Brand.name}'s unlock key", "Shown as a preview first.")
        )
    )

    override fun manual(x: StepCtx) = listOf(
        "Install LibreVault.",
        "Choose Check and save and type the disk password once.",
        "Use Add ${Brand.name}'s unlock key and confirm the preview."
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        when (choice.id) {
            "keep" -> { x.choose(id, "keep"); return ActResult.Ok("Left as it is.") }
            "addkey" -> {
                x.c.adopt.proposeUnlockKey(s)
                return ActResult.Ok("Preview shown.")
            }
            "save" -> {
                if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
                // A missing or non-String password value becomes empty, so it takes the openSave
                // path below.
                val pw = (choice.values["password"] as? String).orEmpty()
                // With no password given, the disk password box asks for it once, and checks and saves it.
                if (pw.isEmpty()) { x.c.diskUnlock.openSave(s); return ActResult.Ok("Asking for the disk password.") }
                progress("Checking the password")
                // Automatic unlock stays on unless the auto value is exactly the string "false",
                // so a missing value turns it on. A null result means success; otherwise it is the
                // error text.
                val err = x.c.diskUnlock.checkAndSave(
                    s,
                    pw,
                    choice.values["auto"] != "false"
                )
                return if (err == null) ActResult.Ok("Checked and kept in LibreVault.") else ActResult.Failed(err)
            }
            else -> return ActResult.Failed("Unknown choice.")
        }
    }

    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
