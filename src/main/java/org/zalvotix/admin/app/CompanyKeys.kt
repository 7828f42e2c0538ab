/*
 * Keeps this device's company logins either in the secrets vault or in one keyring entry that
 * holds a JSON map from company id to login. Reads of that entry go through heldAll, which decodes
 * it once and caches the result. Every change goes through writeHeld, which replaces the entry and
 * the cache together. After a successful vault save any held copy is dropped, and moveHeld drains
 * held logins into the vault once it is available.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus

/**
 * Where this device's own company logins live.
 *
 *  - vault AVAILABLE     → the vault; anything held in this device's keyring
 *    is dropped once the vault has it, and [moveHeld] moves the rest in.
 *  - vault LOCKED        → only logins already held in this device's keyring
 *    can be updated; nothing new is taken.
 *  - vault NOT_INSTALLED → this device's keyring, in one entry ([HELD]).
 */
class CompanyKeys(private val c: Controller) {

    /**
     * Encodes the held logins as one JSON object mapping company id to login string.
     */
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Null until the keyring is first read; after that only writeHeld replaces it, so changes made
     * to the entry elsewhere are not seen.
     */
    private var cache: Map<String, String>? = null

    private fun heldAll(): Map<String, String> = heldOrNull() ?: emptyMap()

    private fun heldOrNull(): Map<String, String>? {
        cache?.let { return it }
        // A missing entry or JSON that cannot be decoded gives an empty map, and that empty map is
        // cached as well. A keyring error gives null and nothing is cached.
        val raw = runCatching { c.p.secrets.get(HELD) }.getOrElse { return null }
        val fromKeyring = raw?.let {
            runCatching { appJson.decodeFromString(serializer, it) }.getOrNull()
        } ?: emptyMap()
        cache = fromKeyring
        return fromKeyring
    }

    /**
     * Returns false on any keyring failure; the cache then keeps its old value because the
     * assignment is skipped.
     */
    private fun writeHeld(m: Map<String, String>): Boolean = runCatching {
        // An empty map deletes the entry rather than storing an empty object.
        if (m.isEmpty()) c.p.secrets.delete(HELD)
        else c.p.secrets.put(HELD, appJson.encodeToString(serializer, m))
        cache = m
        true
    }.getOrDefault(false)

    fun anyHeld(): Boolean = heldAll().isNotEmpty()

    /** Company logins can be stored right now. */
    val ready: Boolean
        get() {
            c.secretsRev // subscribe: installing or unlocking must flip this
            return when (c.secrets.status) {
                SecretsStatus.AVAILABLE -> true
                SecretsStatus.NOT_INSTALLED -> true // the keyring holds them instead
                SecretsStatus.LOCKED -> anyHeld() // only if this device already holds some
            }
        }

    /** No vault installed: saves are held in this device's keyring. */
    val holding: Boolean
        get() {
            c.secretsRev
            return c.secrets.status == SecretsStatus.NOT_INSTALLED
        }

    /**
     * Falls back to the keyring when the vault is not available or has nothing for this id, since
     * a held copy can remain until moveHeld runs.
     */
    fun get(id: String): String? {
        // An available vault is asked first.
        if (c.secrets.status == SecretsStatus.AVAILABLE) {
            c.secrets.get(SecretKind.COMPANY_KEY, id)?.let { return it }
        }
        // Otherwise this device's own keyring.
        return heldAll()[id]
    }

    /** Store this device's own login for a company. False if nothing holds it. */
    fun save(id: String, value: String): Boolean = when (c.secrets.status) {
        SecretsStatus.AVAILABLE -> {
            val saved = c.secrets.save(SecretKind.COMPANY_KEY, id, value)
            // No copy is left behind in this device's keyring.
            if (saved) dropHeld(id)
            saved
        }
        // Nothing installed: keep them in the one keyring entry.
        SecretsStatus.NOT_INSTALLED -> heldOrNull()?.let { writeHeld(it + (id to value)) } ?: false
        // Installed but locked: only a company already held here is updated.
        SecretsStatus.LOCKED -> if (id in heldAll()) writeHeld(heldAll() + (id to value)) else false
    }

    /**
     * Like [save], but with an available vault the value is stored for all
     * of the owner's devices.
     */
    fun saveShared(id: String, value: String): Boolean = when (c.secrets.status) {
        SecretsStatus.AVAILABLE -> {
            // For any status other than available, the call falls through to save and follows the
            // same rules.
            val saved = c.secrets.saveForAllDevices(id, value)
            if (saved) dropHeld(id)
            saved
        }
        else -> save(id, value)
    }

    /** Forget a company's login everywhere this device keeps one. */
    fun remove(id: String) {
        // The vault is asked first whatever its status, then any held copy is dropped.
        c.secrets.remove(SecretKind.COMPANY_KEY, id)
        dropHeld(id)
    }

    private fun dropHeld(id: String) {
        val m = heldAll()
        // Writes only when the id is held, so removing an unknown id leaves the keyring untouched.
        if (id in m) writeHeld(m - id)
    }

    /**
     * Moves this device's held logins into the vault once it is available.
     * Returns how many moved. A failed write keeps its entry in the keyring
     * for the next try.
     */
    fun moveHeld(): Int {
        if (c.secrets.status != SecretsStatus.AVAILABLE) return 0
        val m = heldAll()
        if (m.isEmpty()) return 0
        val left = mutableMapOf<String, String>()
        for ((id, v) in m) {
            // An exception from the vault counts as a failed save, so one bad entry does not stop
            // the rest.
            val ok = runCatching { c.secrets.save(SecretKind.COMPANY_KEY, id, v) }
                .getOrDefault(false)
            if (!ok) left[id] = v // keep it, retry next time
        }
        // For example, with three held logins and one failure, the entry is rewritten with just
        // that one and 2 is returned; with no failures the entry is deleted.
        writeHeld(left)
        val moved = m.size - left.size
        if (moved > 0) {
            c.secretsRev++ // the keyring entries it emptied must stop counting
            c.p.log("company logins: $moved moved from this device's keyring into LibreVault")
        }
        return moved
    }

    private companion object {
        // One keyring entry for this device's company logins.
        const val HELD = "company-logins-held"
    }
}
