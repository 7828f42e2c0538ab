package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.SecretKind

/**
 * Key and disk-encryption choices for a *new* server in the wizard.
 *
 * A disk password saved to the keeper for a server that is abandoned before
 * the encryption has started is removed again by [abandon].
 */
class NewServerSafety(private val c: Controller) {
    /** The disk-encryption choice. */
    var disk by mutableStateOf(if (c.secretsAvailable) DiskChoice.SAVED else DiskChoice.OWN)

    var password by mutableStateOf("")
    var again by mutableStateOf("")
    /** The disk's password is saved in the keeper under this server's id. */
    var savedToKeeper by mutableStateOf(false)
    /** An SSH key for the server is ready. */
    var keyReady by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")

    /**
     * Id of the server whose disk password was saved to the keeper and is
     * removed by [abandon], or null once [started] or [confirmed].
     */
    var pendingItem by mutableStateOf<String?>(null)
        private set

    fun reset() {
        // Runs before the fields are cleared, so a password saved for an abandoned server is
        // forgotten while its id is still known.
        abandon()
        disk = if (c.secretsAvailable) DiskChoice.SAVED else DiskChoice.OWN
        password = ""
        again = ""
        savedToKeeper = false
        keyReady = false
        busy = false
        error = ""
    }

    fun abandon() {
        val id = pendingItem ?: return
        // Cleared before the checks, so a saved item is handled at most once even when the removal
        // is skipped.
        pendingItem = null
        // Nothing to undo once the encryption has begun.
        if (c.wizard.encPhase != Phase.IDLE) return
        // Nor once the server is marked as having started encryption.
        if (c.servers.find { it.id == id }?.madeHere?.contains(ENCRYPT_STARTED) == true) return
        // Forget the saved disk password; failures are ignored.
        runCatching {
            c.secrets.remove(SecretKind.DISK_PASSWORD, id)
            c.secretsRev++
        }
    }

    /**
     * The encryption commands were sent for [serverId]: marks the server and
     * keeps its saved disk password from being removed by [abandon].
     */
    fun started(serverId: String) {
        c.markMade(serverId, ENCRYPT_STARTED)
        // A password pending for a different server stays pending.
        if (pendingItem == serverId) pendingItem = null
    }

    /** The server is created: nothing is pending any more. */
    fun confirmed() { pendingItem = null }

    /** Whether the secret keeper is available. */
    val keeperOk: Boolean get() = c.secretsAvailable

    /** Full-disk encryption is on offer at all: a rescue system exists. */
    val canEncrypt: Boolean get() = c.wizard.hub.provider.hasRescue

    /**
     * The password this choice encrypts the root disk with, or null to leave
     * it unencrypted.
     */
    fun diskPassword(): String? = if (canEncrypt && disk != DiskChoice.NONE) password.takeIf { it.isNotBlank() } else null

    fun ownOk(): Boolean =
        password.isNotEmpty() && password == again && PasswordStrength.of(password) != PasswordStrength.Strength.TOO_SHORT
    /**
     * Without encryption on offer, or with NONE chosen, only the key matters.
     */
    fun ready(): Boolean = keyReady && (!canEncrypt || disk == DiskChoice.NONE || when (disk) {
        DiskChoice.SAVED -> password.isNotBlank() && savedToKeeper
        DiskChoice.OWN -> ownOk()
        DiskChoice.NONE -> true
    })

    /** A fresh disk password. */
    fun newDiskPassword(): String = c.keyHealth.newPassword()

    suspend fun prepare() {
        // Keeps a second call from running while one is in progress.
        if (busy) return
        busy = true
        error = ""
        try {
        if (!keyReady) prepareKey()
        // Disk setup still runs when no key was needed or no error came up, but not after a key
        // step that failed with a message.
        if (keyReady || error.isBlank()) prepareDisk()
        } finally { busy = false }
    }

    private suspend fun prepareKey() {
        val w = c.wizard
        val server = w.server ?: return
        // Per-server keys are made off the main thread; otherwise an existing
        // key must be found.
        if (c.p.device.perServerKeys && c.secretsAvailable) {
            val err = withContext(c.p.io) {
                // An existing key is kept; generate yields an error text or null.
                if (c.keys.exists(server)) null else c.keys.generate(server)
            }
            val pub = c.keys.publicLine(server)
            if (err != null || pub == null) { error = err ?: "The key could not be read."; return }
            val k = KeyChoice("Made by ${Brand.name}", pub, null, false)
            // Drops any entry with the same public line so the key is listed once.
            w.keys = w.keys.filterNot { it.line == pub } + k
            w.key = k
            keyReady = true
        } else {
            if (w.keys.isEmpty()) w.loadKeys()
            if (w.key == null) {
                error = "No SSH key found on this computer. Make one, or turn on your SSH agent."
                return
            }
            keyReady = true
        }
    }

    fun prepareDisk() {
        val server = c.wizard.server ?: return
        if (canEncrypt && disk == DiskChoice.SAVED && !savedToKeeper) {
            if (!c.secretsAvailable) { error = LibreVaultNeeded.line(c.secrets.status); return }
            // The generated password stays in the field, so a retry after a failed save stores the
            // same one.
            if (password.isBlank()) password = newDiskPassword()
            // pendingItem is set only after a successful save, so abandon never removes a password
            // that was never stored.
            if (c.secrets.save(SecretKind.DISK_PASSWORD, server.id, password)) {
                c.secretsRev++
                pendingItem = server.id
                savedToKeeper = true
            } else { error = LibreVaultNeeded.line(c.secrets.status); return }
        }
    }

    companion object {
        const val ENCRYPT_STARTED = "encrypt-started"
    }
}
