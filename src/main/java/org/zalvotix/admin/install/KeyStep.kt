package org.zalvotix.admin.install

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.status.SshMode

// ── The key that logs in ─────────────────────────────────────────────
//
// It has two answers:
//   • Let the app make one. A key is generated here and kept in LibreVault.
//   • Use one of my keys. When one of this computer's keys already logs in
//     to the server but LibreVault doesn't hold it, that key can be left as
//     it is, handed to LibreVault, or joined by a new key made beside it.

object KeyStep : Step() {
    override val id = "key"
    override val title = "SSH key"

    override fun applies(x: StepCtx) = x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // A recorded fingerprint means LibreVault holds this server's own key. This check comes
        // before the fresh-path and platform checks, so it decides the result first.
        if (s.keyFp != null) return StepStatus.Done("Its own key is kept in LibreVault")
        // A fresh path has no existing login to adopt, so a key still has to be made.
        if (x.path.fresh) return StepStatus.ToDo
        if (!x.c.p.device.perServerKeys) {
            // Shared-key platforms: done once this device can log in at all.
            return if (x.c.sshMode[s.id] == SshMode.OK) StepStatus.Done("This phone's key logs in")
            else StepStatus.ToDo
        }
        // Adopting a working server: offer its own key if this computer has one.
        if (x.c.sshMode[s.id] == SshMode.OK)
            // This is offered only when a login already works but no fingerprint is recorded.
            return StepStatus.Found(
                "A key on this computer logs in to this server, but LibreVault doesn't hold it.",
                listOf(KEEP,
                       StepChoice("save", "Hand it to LibreVault", "A second device can then use it."),
                       StepChoice("new", "Make a new key for this server", "Added next to the old one; nothing is removed.")))
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain =
        when (val st = detect(x)) {
            is StepStatus.Found -> Explain(
                "A key already works",
                "It works. Choose whether to keep it as it is.",
                st.choices,
                "Only the public half is ever sent to a server. The private half stays in your agent, in a key file or in LibreVault.")
            else -> Explain(
                "Choose the key",
                "The key that logs in to this server.",
                listOf(StepChoice("new", "Let the app make one", "Kept in LibreVault.", default = true),
                       StepChoice("own", "Use one of my keys", "Pick a key from this computer.")),
                "A key made here is handed to LibreVault and never written to a file.")
        }

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        return when (choice.id) {
            "new" -> {
                // This is checked before any progress or work, so no key is made when LibreVault
                // can't take it.
                if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
                progress("Making the key and proving it")
                // adoptKey yields an error text or null. The run block also yields null, so err
                // stays null on success, and host keys are kept only then.
                val err = x.c.adopt.adoptKey(s) ?: run {
                    // The new key works; keep the server's host keys.
                    x.c.enroll.keepHostKeys(s)
                    null
                }
                if (err != null) ActResult.Failed(err)
                else { x.choose(id, "new"); ActResult.Ok("The key works.") }
            }

            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }

            // One of this computer's keys, as the safety page offers them: the one picked there,
            // else the first.
            "own" -> {
                val w = x.c.wizard
                w.loadKeys()
                val k = w.key ?: return ActResult.Failed("This computer has no SSH key to use. Let the app make one.")
                x.choose(id, "own")
                ActResult.Ok("Uses ${k.label}.")
            }

            "save" -> {
                if (!x.c.secretsAvailable) return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
                progress("Reading the key")
                val err = withContext(x.c.p.io) { x.c.keys.importFound(s) }
                // An import error stops here, before there is any saved copy to drop.
                if (err != null) return ActResult.Failed(err)
                // Prove the saved copy logs in on its own before it is kept.
                val proven = withContext(x.c.p.io) { x.c.keys.load(s) && x.c.keys.worksAlone(s) }
                if (!proven) {
                    // Only the saved copy is forgotten; the key on this computer is left in place.
                    x.c.keys.forget(s)
                    return ActResult.Failed("The saved copy didn't log in, so it was dropped. Your own key still works.")
                }
                // The fingerprint is written only after the proof. Once it is set, look() reports
                // Done and verify() tests the key alone.
                x.c.adopt.setServer(s.id) { it.copy(keyFp = x.c.keys.fingerprint(it)) }
                x.choose(id, "save")
                ActResult.Ok("Handed to LibreVault.")
            }

            else -> ActResult.Failed("Unknown choice.")
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        // When the app holds the key, check that it logs in alone.
        return if (s.keyFp != null)
            Verified(withContext(x.c.p.io) { x.c.keys.worksAlone(s) }, "Checked with the key alone.")
        else
            // Otherwise some working login is enough.
            Verified(x.c.sshMode[s.id] == SshMode.OK, "The existing login works.")
    }
}
