/*
 * Keeps the app's Compose-observable state (servers, provider accounts, live terminal panels with
 * one warm spare per server, and check results) and acts on it. openPanel decides how a server's
 * panel opens: through an outside address, a backup-server path, a spare, an existing panel, or a
 * fresh session started in the coroutine scope. Provider account keys are stored apart from the
 * accounts in companyKeys, and each successful write or delete bumps secretsRev. The account list
 * is saved only after its keys are stored.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshConfig

class Controller(private val platform: Platform, private val scope: CoroutineScope) {
    val servers = mutableStateListOf<Server>()
    /** Provider accounts. Their keys are kept apart, in [companyKeys]. */
    val accounts = mutableStateListOf<ProviderAccount>()
    /** Server-to-server linkings. */
    val pair = PairHub(platform)
    /** Latest check results. In memory only. */
    val checkResults = mutableStateMapOf<String, String>()
    /** The shared company keys. */
    val companyKeys = CompanyKeys(platform)
    /** Live terminal panels. */
    val panels = mutableStateListOf<TermTab>()
    /** One background spare per server, so the next new tab opens at once. */
    val spares = mutableStateMapOf<String, TermTab>()
    /** Max panels kept per host. Opening one more closes that host's oldest. */
    private val panelMax = 3

    /** The single way a terminal panel opens: the one already open for this server, else the
     * server's spare for a new tab, else a fresh one. `via` is an address given directly,
     * used before the server's own. Without web tabs the address opens outside the app. */
    fun openPanel(s: Server, path: String? = null, via: String? = null, newTab: Boolean = false, spare: Boolean = false, show: Boolean = true) {
        // A backup server reachable over SSH may open even when it has no web address.
        val bsOnly = backupServers.isBackupServer(s) && hasSsh(s)
        // Address order is the direct via, then the paired panel address, then the server's
        // webUrl. With none of these, a backup-only server continues with an empty address and any
        // other server returns without opening anything.
        val first = via ?: pair.panelAddress(s) ?: s.webUrl ?: if (bsOnly) "" else return
        // Only a short absolute path of plain URL characters, never climbing up.
        val clean = path?.takeIf { p ->
            p.startsWith("/") && p.length < 200 &&
                p.all { ch -> ch.isLetterOrDigit() || ch in "/-_.~?=&#%" } && !p.contains("..")
        } ?: ""
        if (!platform.webTabs.available) {
            if (first.isBlank()) say("Couldn't find ${s.name}'s panel address.", true)
            else openUrl(first.trimEnd('/') + clean, true)
            return
        }
        if (bsOnly) {
            scope.launch { openBackupPanel(s, clean, via) }
            return
        }
        // A new tab takes the server's spare if its session has not failed. When the server
        // already has panelMax panels, its first listed panel closes, and a new spare is warmed to
        // replace the one used.
        if (!wide && newTab && !spare) {
            spares.remove(s.id)?.let { t ->
                if (t.session?.failed == false) {
                    val mine = panels.filter { it.serverId == s.id }
                    if (mine.size >= panelMax) closePanel(mine.first())
                    showPanel(t)
                    // The place is recorded only when the session accepts the navigation.
                    if (clean.isNotEmpty() && t.session?.go(clean) == true) t.place = placeOf(clean)
                    warmSpare(s)
                    return
                }
                // A failed spare is closed, ignoring errors, and the code falls through to the
                // next option.
                runCatching { t.session?.close() }
            }
        }
        // An existing panel is reused only for a plain open: no via address, no new tab and no
        // spare. If that panel's session has failed, it is closed and a fresh one opens.
        if (!wide && via == null && !newTab && !spare) {
            panelOf(s.id)?.let { t ->
                if (t.session?.failed == false) {
                    showPanel(t)
                    if (clean.isNotEmpty() && t.session?.go(clean) == true) t.place = placeOf(clean)
                    return
                }
                closePanel(t)
            }
        }
        scope.launch { openFreshPanel(s, spare, via, first, clean, show) }
    }

    fun hasConsole(s: Server): Boolean = when (s.provider.type) {
        ProviderType.OVH -> !s.provider.serviceName.isNullOrBlank()
        ProviderType.NONE -> false
        else -> !(s.provider.consoleUrl ?: s.provider.clientAreaUrl).isNullOrBlank()
    }

    /** A web tab unless the browser is asked for, or set as the default; the system browser otherwise. */
    private fun openConsoleUrl(s: Server, url: String, inBrowser: Boolean?) {
        // If inBrowser is true, the system browser is used. If it is false, a web tab is used. If
        // it is null, the consoleIn setting decides. When the web tab cannot open, the system
        // browser is used as well.
        if (inBrowser != true && (inBrowser == false || settings.consoleIn != "browser") &&
            openWebTab(url, "${s.name} console", serverId = s.id, console = true)
        ) return
        openSystem(url, false)
    }

    fun console(s: Server, inBrowser: Boolean? = null) {
        val pr = s.provider
        if (pr.type != ProviderType.OVH) {
            (pr.consoleUrl?.takeIf { it.isNotBlank() } ?: pr.clientAreaUrl)?.let { openConsoleUrl(s, it, inBrowser) }
            return
        }
        // An OVH console needs both the account and its decoded keys before the coroutine can open
        // it.
        val acc = accounts.firstOrNull { it.id == pr.accountId }
        val keys = acc?.let { keysOf(it) }
        if (acc != null && keys != null) {
            scope.launch { openOvhConsole(s, inBrowser, acc, keys, pr) }
            return
        }
        say("Add your OVH key in Settings first.", true)
    }

    private fun secretGet(key: String): String? = companyKeys.get(key)

    /**
     * Returns false and reports the secrets status when the store refuses the value, so callers
     * can stop before changing anything else.
     */
    private fun secretPut(key: String, label: String, value: String): Boolean {
        if (companyKeys.save(key, value)) {
            secretsRev++
            return true
        }
        say(LibreVaultNeeded.line(secrets.status), true)
        return false
    }

    private fun secretDelete(key: String) {
        companyKeys.remove(key)
        secretsRev++
    }

    /**
     * Returns null when the key is missing or its JSON does not decode.
     */
    fun keysOf(a: ProviderAccount): OvhKeys? = try {
        secretGet(a.secretKey)?.let { appJson.decodeFromString(OvhKeys.serializer(), it) }
    } catch (e: Exception) { null }

    fun keysLocked(a: ProviderAccount): Boolean = secrets.status == SecretsStatus.LOCKED

    /** Save or update a provider account. OVH keys are stored with the endpoint pinned from
     * the account row. */
    fun saveAccount(a: ProviderAccount, keys: OvhKeys?) {
        // The endpoint always comes from the account row, overriding whatever the keys carried.
        val k = if (keys != null && a.type == ProviderType.OVH) keys.copy(endpoint = a.endpoint) else keys
        // If the keys fail to save, the account list and the file stay untouched.
        if (k != null && !secretPut(a.secretKey, "${a.name} API keys", appJson.encodeToString(OvhKeys.serializer(), k))) return
        // Mirror OVH keys to the shared marker too.
        if (k != null && a.type == ProviderType.OVH && a.id != "shared") {
            if (companyKeys.saveShared("ovh:shared", appJson.encodeToString(OvhKeys.serializer(), k))) secretsRev++
        }
        // Inserts or updates by id, so saving twice never duplicates an account.
        val i = accounts.indexOfFirst { it.id == a.id }
        if (i >= 0) accounts[i] = a else accounts.add(a)
        save()
    }

    fun deleteAccount(a: ProviderAccount) {
        secretDelete(a.secretKey)
        // Deleting any OVH account also clears the shared OVH marker.
        if (a.type == ProviderType.OVH) secretDelete("ovh:shared")
        accounts.removeAll { it.id == a.id }
        // A server that used it cannot check live anymore.
        servers.indices.forEach { i -> if (servers[i].provider.accountId == a.id) servers[i] = servers[i].copy(provider = servers[i].provider.copy(accountId = null)) }
        save()
    }

    /** One key check for all servers on the account. */
    fun checkAccount(a: ProviderAccount) {
        val keys = keysOf(a)
        // Old results are cleared before any early return, so a failed check never leaves stale
        // rows behind.
        checkResults.clear()
        if (keys == null) { say("Save the three codes first.", error = true); return }
        // Only OVH servers on this account with a service name can be checked.
        val mine = servers.filter { it.provider.type == ProviderType.OVH && it.provider.accountId == a.id && !it.provider.serviceName.isNullOrBlank() }
        if (mine.isEmpty()) { say("No server uses this account yet."); return }
        // The checking flag is set before the coroutine starts.
        checking = true
        scope.launch {
            checkServers(mine, this@Controller, a, keys)
        }
    }

    /** Whether the older machine's OVH console keys can be read. */
    fun legacyAvailable(): Boolean {
        // Any exception while reading counts as unavailable.
        return try { platform.legacy.ovhConsoleKeys() != null } catch (e: Exception) { false }
    }

    /** Everything this machine can already log into, from its SSH config. */
    fun sshCandidates(): List<SshCandidate> = SshConfig.candidates(hosts)

    /** Already known as a server, by alias or by a login name. */
    fun alreadyAdded(c: SshCandidate): Boolean =
        servers.any { s -> s.sshAlias == c.alias || s.sshNames.any { it.name == c.alias } }

    /** Turns an SSH alias into a readable name: its parts, split on '-' and '_', joined by spaces. */
    fun prettyName(alias: String): String =
        alias.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }

    companion object {
        /** A body says ZalvoTix by these. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // A body that is not a JSON object throws here, so the function returns false.
            val root = Json.parseToJsonElement(body).jsonObject
            "etag" in root || "hostedWith" in root || "accent" in root
        } catch (e: Exception) { false }
    }
}
