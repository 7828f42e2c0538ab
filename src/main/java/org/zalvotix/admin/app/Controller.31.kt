package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.transfer.Transfer

/**
 * The actions on the server library and the settings. Reads go straight to
 * [library]/[settings]; async work runs on the scope this class was built with.
 */
class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    private val servers: SnapshotStateList<Server> = mutableStateListOf()
    private val accounts: SnapshotStateList<ProviderAccount> = mutableStateListOf()
    private val vaultFacts = VaultFacts()
    private val pair = PairHub()
    private val keys = ManagedKeys()
    @Volatile
    private var wakeChecks = false
    private val settingsLock = Any()

    /**
     * Turns each chosen SSH candidate into a new server and appends it to the list. Naming, icon
     * and provider come from a preset matched by the candidate's alias when one exists. The user
     * defaults to "root". After the loop it marks onboarding done, saves, returns to the home
     * screen, reports the count and refreshes.
     */
    fun importCandidates(chosen: List<SshCandidate>, withLegacyKey: Boolean) {
        // Starts as the first existing OVH account. It is replaced by the new account when legacy
        // console keys load, so every OVH server imported in this call links to that account.
        var ovhId: String? = accounts.firstOrNull { it.type == ProviderType.OVH }?.id
        if (withLegacyKey) {
            // Any failure reading legacy keys counts as having none, so no account is created and
            // import continues.
            val keys = try { platform.legacy.ovhConsoleKeys() } catch (e: Exception) { null }
            if (keys != null) {
                val acct = ProviderAccount(newId(), "OVH", ProviderType.OVH, "eu")
                saveAccount(acct, keys).also {
                    ovhId = acct.id
                }
            }
        }
        chosen.forEach { cand ->
            val p = Seed.preset(cand.alias)
            val provider = (p?.provider ?: Provider()).let {
                // OVH servers link to the OVH account, if there is one.
                if (it.type == ProviderType.OVH) it.copy(accountId = ovhId) else it
            }
            servers.add(Server(
                id = newId(),
                name = p?.name ?: prettyName(cand.alias),
                icon = p?.icon ?: "server",
                host = cand.host.address, user = cand.host.user ?: "root", sshPort = cand.host.sshPort,
                localAlias = cand.alias,
                // The candidate's unlock host, if it has one.
                unlock = cand.unlock?.let {
                    Unlock(
                        primary = it.primary, address = it.address,
                        sshPort = it.sshPort, user = it.user ?: "root",
                    )
                },
                provider = provider,
            ))
        }
        // Settings change before save() so that the onboarded flag is part of what is persisted.
        settings = settings.copy(onboarded = true)
        save()
        setScreen(Screen.Home)
        // One server gives "Added 1 server."; three give "Added 3 servers."; an empty choice gives
        // "Added 0 servers."
        say(if (chosen.size == 1) "Added 1 server." else "Added ${chosen.size} servers.")
        refresh()
    }

    /**
     * Marks onboarding done and persists it without adding any servers.
     */
    fun skipWelcome() { settings = settings.copy(onboarded = true); save() }

    /**
     * Replace the user's settings wholesale with [s] and persist it.
     */
    fun updateSettings(s: Settings) { settings = s; save() }

    /** Apply [f] to the current settings under the settings lock, and persist the result. */
    fun editSettings(f: (Settings) -> Settings) {
        // Only callers going through editSettings share this lock, which keeps their
        // read-modify-write steps from interleaving; direct updateSettings calls do not take it.
        synchronized(settingsLock) {
            updateSettings(f(settings))
        }
    }

    /**
     * Open or close one server's details section, by id.
     */
    fun setDetailsOpen(serverId: String, open: Boolean) {
        val s = settings
        val base = settings.detailsOpen.filter { it != serverId }
        updateSettings(s.copy(detailsOpen = base + if (open) listOf(serverId) else emptyList()))
    }

    /** Set the display scale to [z], clamped to 0.8..2 and rounded to a 0.05 step. */
    fun setZoom(z: Float) {
        // Clamp, scale by 20, round, divide by 20. For example 1.23 gives 24.6, rounds to 25, and
        // ends as 1.25. An input of 3 clamps to 2, and 0.5 clamps to 0.8.
        val v = kotlin.math.round(z.coerceIn(0.8f, 2f) * 20) / 20f
        // Persist only a real change.
        if (v != settings.uiScale) updateSettings(settings.copy(uiScale = v))
    }

    /** Change the display scale relative to the current one. */
    fun zoom(delta: Float) = setZoom(settings.uiScale + delta)

    // Portability. The library rides in the file; the providers' saved keys ride only when the
    // user asked for them.
    fun exportTo(path: String, withSecrets: Boolean, passphrase: String) {
        try {
            // Maps each account's secretKey to its stored secret, dropping accounts with nothing
            // stored. When secrets were not requested the map is null, so the export carries no
            // keys.
            val keys = if (withSecrets) accounts.mapNotNull { a -> secretGet(a.secretKey)?.let { a.secretKey to it } }.toMap() else null
            platform.files.write(path, Transfer.export(platform.crypto, library, keys, passphrase))
            say("Saved to " + platform.files.label(path))
        } catch (e: Exception) { say("Couldn't export: ${e.message}", true) }
    }

    /**
     * Reports the error and returns null, so callers must treat null as nothing to import.
     */
    fun readExport(path: String): Transfer.Parsed? = try {
        Transfer.parse(platform.files.read(path))
    } catch (e: Exception) {
        say(e.message ?: "Couldn't read that file", true); null
    }

    fun importFrom(parsed: Transfer.Parsed, passphrase: String?) {
        try {
            // Secrets are opened only when the file has them and a non-empty passphrase was given;
            // otherwise the import goes ahead with no keys.
            val keys = if (parsed.hasSecrets && !passphrase.isNullOrEmpty())
                Transfer.openSecrets(platform.crypto, parsed, passphrase)
            else emptyMap()
            // Both lists are cleared and refilled from the merge of the current library with the
            // file, so their contents follow whatever the merge returns.
            val merged = Transfer.merge(library, parsed.file)
            servers.clear(); servers.addAll(merged.servers)
            accounts.clear(); accounts.addAll(merged.accounts)
            // Each secret is stored under the id it carried in the file's secret map.
            for ((id, secret) in keys) secretPut(id, "Provider API keys", secret)
            settings = settings.copy(onboarded = true)
            save(); refresh()
            // The count shown is the number of servers in the file, not the size of the merged
            // list.
            say("Imported ${parsed.file.servers.size} servers" + if (keys.isNotEmpty()) " and the saved keys." else ".")
        } catch (e: Exception) { say(e.message ?: "Couldn't import", true) }
    }
}
