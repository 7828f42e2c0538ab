package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.provider.Connectors
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

/**
 * Connecting and disconnecting provider accounts, and knowing whether each one
 * is working right now. The keys are written to LibreVault as one JSON object
 * per account, under `provider:<key>`.
 *
 * Several accounts of one company are told apart by a key of the form
 * `"<provider>#<suffix>"` and a name of their own.
 */
class ProviderHub(private val c: Controller) {

    /** Base addresses that replace a provider's own one, by provider id. An
     *  absent entry means the provider's own public address. */
    val bases = HashMap<String, String>()

    /** Send Namecheap calls to its sandbox instead of the live API, and
     *  remember the choice. */
    fun setNamecheapSandbox(on: Boolean) {
        // Removing the entry returns Namecheap to its own public address.
        if (on) bases["namecheap"] = SANDBOX else bases.remove("namecheap")
        c.updateSettings(c.settings.copy(namecheapSandbox = on))
    }

    /** Bring the saved switches into force: the Namecheap sandbox address and
     *  whether preview providers are shown. */
    fun applySandbox() {
        // This only sets the sandbox address. A false setting leaves bases as it is.
        if (c.settings.namecheapSandbox) bases["namecheap"] = SANDBOX
        org.zalvotix.admin.provider.ProviderCatalogue.previews = c.settings.previewProviders
    }

    /** Show or hide the preview providers, and remember the choice. */
    fun setPreviews(on: Boolean) {
        org.zalvotix.admin.provider.ProviderCatalogue.previews = on
        c.updateSettings(c.settings.copy(previewProviders = on))
    }

    /** The saved companies, one entry each (an account is its own entry). */
    val connectedIds: List<String> get() = c.settings.providerIds

    fun info(id: String) = ProviderCatalogue.byId(id)

    /** Every saved account of one company. */
    fun accountsOf(id: String): List<String> =
        connectedIds.filter { ProviderCatalogue.baseId(it) == id }

    /** A new account key for the company behind a connected id. */
    fun newAccountKey(id: String) = ProviderCatalogue.baseId(id) + "#" + newId().take(6)

    /** What to call an account: the company, plus its own name when given. */
    fun displayName(key: String): String {
        val name = info(key)?.name ?: key
        // A blank name counts as no name.
        val label = c.settings.providerLabels[key]?.takeIf { it.isNotBlank() }
        return if (label != null) "$name · $label" else name
    }

    /** The row in the keeper a provider's keys live in. */
    fun keyIdOf(key: String) = "provider:$key"

    fun state(id: String): ProviderState {
        // Read so that the state is worked out again when the secrets change.
        @Suppress("UNUSED_VARIABLE") val bump = c.secretsRev
        // Built-in ids are answered before the connected list is consulted, so they never show as
        // not connected.
        if (id == "any-vps") return ProviderState(ConnState.BUILTIN, "Always available")
        if (id == "ovh") return ovhState()

        // The site installer has no account behind it.
        if (id == "alphavps") return ProviderState(ConnState.BUILTIN, "Works through its website")

        if (id !in connectedIds) return ProviderState(ConnState.OFF, "Not connected")
        if (!c.companyKeys.ready) return ProviderState(ConnState.LOCKED, LibreVaultNeeded.line(c.secrets.status))
        // There is no verdict until the first check finishes. tick() asks for that check after
        // five seconds.
        val link = links[id] ?: return ProviderState(ConnState.CHECKING, "Checking…")
        return ProviderState(link.conn, link.message)
    }

    /** OVH's state comes from the OVH hub rather than from a check here. */
    private fun ovhState(): ProviderState {
        val o = c.ovh
        if (c.accounts.none { it.type == ProviderType.OVH }) {
            // No OVH account here. When the key lives in LibreVault and this
            // device cannot read it yet, say so rather than "not connected".
            if (o.keyElsewhere) return ProviderState(ConnState.LOCKED,
                "The OVH key is kept in LibreVault. It opens once this device can read it.")
            return ProviderState(ConnState.OFF, "Not connected")
        }
        return when (o.state) {
            OvhState.CONNECTED -> {
                val exp = o.info?.expiration
                ProviderState(ConnState.OK,
                    if (exp != null) "Key valid until " + exp.take(10) else "Key has no end date")
            }
            OvhState.EXPIRED -> ProviderState(ConnState.FAILED, "OVH no longer accepts the key")
            OvhState.CHECKING -> ProviderState(ConnState.CHECKING, "Checking…")
            OvhState.UNREACHABLE ->
                ProviderState(ConnState.UNREACHABLE, "OVH didn't answer. It is asked again by itself.")
            OvhState.WAITING ->
                ProviderState(ConnState.CHECKING, "Waiting for you to approve it at OVH")
            OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED ->
                ProviderState(ConnState.LOCKED, LibreVaultNeeded.line(c.secrets.status))
            OvhState.KEY_ELSEWHERE ->
                ProviderState(ConnState.LOCKED,
                    "The OVH key is kept in LibreVault. It opens once this device can read it.")
            OvhState.NEED_APP, OvhState.READY ->
                ProviderState(ConnState.OFF, "Set-up not finished")
        }
    }

    // ---- the connect sheet ---------------------------------------------------

    // The text typed into the connect fields, where the check stands, and the
    // line shown to the user.

    val draft = mutableStateMapOf<String, String>()

    var phase by mutableStateOf(DraftPhase.EDITING)

    var message by mutableStateOf("")

    /**
     * Open the connect sheet for a provider or an account. OVH has a sheet of
     * its own, and AlphaVPS opens the installer instead.
     */
    fun open(id: String) {
        if (id == "alphavps") { c.installer.open(); return }
        // Each opening starts from an empty draft, so values from another provider's sheet do not
        // carry over.
        draft.clear(); phase = DraftPhase.EDITING; message = ""
        c.go(if (id == "ovh") Screen.ConnectOvh else Screen.ProviderConnect(id))
    }

    /** Add another account of a company: opens the sheet under a fresh
     *  account key. */
    fun addAccount(id: String) = open(newAccountKey(id))

    /** True when LibreVault is open; otherwise the reason goes to [message]. */
    fun needKeeper(): Boolean {
        @Suppress("UNUSED_VARIABLE") val _bump = c.secretsRev
        if (c.companyKeys.ready) return true
        message = LibreVaultNeeded.line(c.secrets.status)
        return false
    }

    fun checkAndSave(id: String) {
        val info = info(id) ?: return
        // Keys made by newAccountKey contain '#', which marks an added account.
        val multi = id.contains('#')     // an added account needs its own name
        // A check already running is not started a second time.
        if (phase == DraftPhase.CHECKING) return
        // Nothing is checked before there is an open keeper to hold the answer.
        if (!needKeeper()) { phase = DraftPhase.FAILED; return }
        // Fields missing from the draft count as empty, and values are trimmed before both the
        // check and the save.
        val values = info.fields.associate { it.key to (draft[it.key] ?: "").trim() }
        // The first empty field in the provider's order is reported, with its label's first letter
        // lowercased, so "Token" becomes "Fill in token first.".
        info.fields.firstOrNull { values[it.key].isNullOrEmpty() }?.let {
            phase = DraftPhase.FAILED; message = "Fill in ${it.label.replaceFirstChar { ch -> ch.lowercase() }} first."; return
        }
        val label = (draft[LABEL] ?: "").trim()
        // A name saved earlier for this key satisfies the rule, so re-checking an existing account
        // needs no new name.
        if (multi && label.isEmpty() && c.settings.providerLabels[id].isNullOrBlank()) {
            phase = DraftPhase.FAILED
            message = "Give this account a name first, so you can tell the accounts apart."
            return
        }
        // Two accounts of one company must never read the same.
        if (label.isNotEmpty() && accountsOf(info.id).any {
                // The comparison ignores case, so "Work" and "work" clash. An account without a
                // name compares as not equal.
                it != id && c.settings.providerLabels[it].equals(label, ignoreCase = true) }) {
            phase = DraftPhase.FAILED; message = "Another account already has that name."; return
        }
        phase = DraftPhase.CHECKING; message = ""
        c.scope.launch {
            // Namecheap calls go through c.namecheapVia, and all others go through the shared
            // client. bases is passed so that a sandbox address takes effect.
            val probe = withContext(c.p.io) { Connectors.check(info.id,
                if (info.id == "namecheap") c.namecheapVia else c.p.http, values, bases) }
            if (probe.ok) {
                // On a failed save the launch returns before the probe message is written, so the
                // keeper message set by store stays visible.
                if (!store(info, id, values, label)) { phase = DraftPhase.FAILED; return@launch }
                links[id] = ProviderLink(
                    if (probe.verified) ConnState.OK else ConnState.UNVERIFIED,
                    probe.message, c.p.now())
                // The draft is cleared only on success, so the typed values stay for correction
                // after a failure.
                draft.clear()
                phase = DraftPhase.OK
                c.domains.afterLink(id)   // its domains
            } else {
                phase = DraftPhase.FAILED
            }
            message = probe.message
            if (info.id.startsWith("hetzner"))
                // Only ids starting with "hetzner" are logged, and the message is cut to 120
                // characters.
                c.p.log("${info.id} link: check ${if (probe.ok) "passed" else "failed"}: ${probe.message.take(120)}")
        }
    }

    private fun store(info: ProviderInfo, key: String, values: Map<String, String>, label: String): Boolean {
        // Keys are stored as a flat JSON object of strings, one entry per field key.
        val blob = appJson.encodeToString(JsonObject.serializer(),
            JsonObject(values.mapValues { (_, v) -> JsonPrimitive(v) }))
        if (!c.companyKeys.save(keyIdOf(key), blob)) {
            message = LibreVaultNeeded.line(c.secrets.status)
            return false
        }
        // Remember the account as connected, and its name when given.
        var next = c.settings
        if (key !in next.providerIds) next = next.copy(providerIds = next.providerIds + key)
        if (label.isNotEmpty()) next = next.copy(providerLabels = next.providerLabels + (key to label))
        // copy() always makes a new object, so this identity test is true only when something
        // changed. An unchanged settings object is not written again.
        if (next !== c.settings) c.updateSettings(next)
        // state() and needKeeper() read secretsRev, so bumping it makes them work out the state
        // again.
        c.secretsRev++
        return true
    }

    /** What to call an account: the company name, plus its own when given. */
    private fun displayNameFor(info: ProviderInfo, label: String) =
        if (label.isNotEmpty()) "${info.name} · $label" else info.name

    /** Give an account its own name; a blank name removes it. */
    fun rename(key: String, label: String) {
        // A name of only spaces trims to empty and removes the label.
        val l = label.trim()
        c.updateSettings(c.settings.copy(
            providerLabels = if (l.isEmpty()) c.settings.providerLabels - key
                             else c.settings.providerLabels + (key to l)))
    }

    /**
     * The clipboard text, trimmed at both ends, when it looks like an API
     * token: 32 to 200 letters, digits, dots, underscores or dashes. Null
     * otherwise.
     */
    fun tokenFromClipboard(text: String?): String? {
        val t = text?.trim() ?: return null
        // 31 characters, or any space inside the text, gives null.
        return t.takeIf { it.matches(Regex("[A-Za-z0-9._-]{32,200}")) }
    }

    /** The stored keys of one account, for the connect sheet of an already
     *  connected provider. Null while there is no keeper, no keys or no
     *  readable entry. */
    fun stored(id: String): Map<String, String>? {
        if (!c.companyKeys.ready) return null
        // An id the catalogue does not know yields null, even if a keeper row exists.
        info(id) ?: return null
        val raw = c.companyKeys.get(keyIdOf(id)) ?: return null
        // Anything that is not an object of primitives throws, and the catch turns that into null.
        return try {
            (appJson.parseToJsonElement(raw) as JsonObject)
                .mapValues { (_, v) -> v.jsonPrimitive.content }
        } catch (e: Exception) { null }
    }

    /**
     * Rewrite one stored integration in place: read the current entries, let
     * [change] edit them, and put them back. Returns false when nothing was
     * written: there is no open keeper, no readable entry, or the save failed.
     */
    fun updateStored(id: String, change: (MutableMap<String, String>) -> Unit): Boolean {
        if (!needKeeper()) return false
        val stored = stored(id) ?: return false
        val map = stored.toMutableMap()
        change(map)
        val json = kotlinx.serialization.json.JsonObject(
            map.mapValues { (_, v) -> kotlinx.serialization.json.JsonPrimitive(v) })
        val blob = appJson.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), json)
        if (!c.companyKeys.save(keyIdOf(id), blob)) {
            message = LibreVaultNeeded.line(c.secrets.status)
            return false
        }
        c.secretsRev++
        return true
    }

    /**
     * Disconnect an account: remove its key from LibreVault and forget about it
     * here. Removing the key does not revoke it at the provider, which the
     * message to the user points out.
     */
    fun disconnect(id: String) {
        // OVH keys are handled by the OVH hub, not by the keeper rows here.
        if (id == "ovh") { c.ovh.disconnect(); return }
        val info = info(id) ?: return
        if (!needKeeper()) return
        c.companyKeys.remove(keyIdOf(id))
        c.updateSettings(c.settings.copy(
            providerIds = c.settings.providerIds - id,
            providerLabels = c.settings.providerLabels - id))
        links.remove(id); c.secretsRev++
        phase = DraftPhase.EDITING; message = ""
        c.say("${displayName(id)} disconnected. Its key was removed from this app. To make it stop working " +
            "everywhere, delete it on ${info.name}'s website too.")
    }

    // ---- background re-check -------------------------------------------------

    /** The result of the last check of each account, kept in memory only. */
    val links = mutableStateMapOf<String, ProviderLink>()

    /** Checks in flight; nothing may ask the same account twice at once. */
    private val inFlight = HashSet<String>()
    private var lastSweep = 0L

    /**
     * Check again every account whose last verdict is older than
     * [CHECK_EVERY_MS], or every account when [force] is set, and save the new
     * verdict. Nothing is checked while LibreVault is closed.
     */
    fun refreshStale(force: Boolean = false) {
        if (!c.companyKeys.ready) return
        val now = c.p.now()
        for (id in connectedIds) {
            val link = links[id]
            if (!force && link != null && now - link.checkedAt < CHECK_EVERY_MS) continue
            // add() returns false when the id is already in flight, so an account is never checked
            // twice at once. recheck removes the id again on every path.
            if (!inFlight.add(id)) continue
            recheck(id)
        }
        // This is not reached while the keeper is closed, so lastSweep keeps its old value until a
        // sweep can run.
        lastSweep = now
        // OVH is refreshed on the same schedule, once there are accounts.
        if ((connectedIds.isNotEmpty() || c.accounts.isNotEmpty()) && c.accounts.isNotEmpty() &&
            (force || now - c.ovh.lastCheck >= CHECK_EVERY_MS))
            c.ovh.refresh(force = true)
    }

    private fun recheck(id: String) {
        // Every early return must take the id out of inFlight, or refreshStale would skip this
        // account from then on.
        val info = info(id) ?: run { inFlight.remove(id); return }
        val values = stored(id) ?: run { inFlight.remove(id); return }
        c.scope.launch {
            try {
                val probe = withContext(c.p.io) { Connectors.check(info.id,
                    if (info.id == "namecheap") c.namecheapVia else c.p.http, values, bases) }
                // This is read after the check returns, so it sees any verdict written while the
                // check ran.
                val old = links[id]
                val link = when {
                    probe.ok -> ProviderLink(
                        if (probe.verified) ConnState.OK else ConnState.UNVERIFIED,
                        probe.message, c.p.now())
                    // Being offline says nothing about the key: a failed verdict
                    // stays, anything else is marked unreachable.
                    probe.offline -> {
                        val fresh = ProviderLink(ConnState.UNREACHABLE, probe.message, c.p.now())
                        // A key that was already refused stays FAILED when a later check cannot
                        // reach the provider, because being offline proves nothing about the key.
                        // A missing verdict or any other verdict becomes UNREACHABLE.
                        if (old == null || old.conn != ConnState.FAILED) fresh else old
                    }
                    else -> ProviderLink(ConnState.FAILED, probe.message, c.p.now())
                }
                links[id] = link
            } finally {
                // This runs in finally so the id is released even when the check throws or the
                // coroutine is cancelled.
                inFlight.remove(id)
            }
        }
    }

    /**
     * Regular heartbeat: picks up OVH's shared state, and re-checks the
     * accounts once the interval has passed or when an account has no verdict
     * yet.
     */
    fun tick() {
        // runCatching keeps a failing OVH sync from stopping the re-check below.
        runCatching { c.ovh.syncShared() }
        val now = c.p.now()
        // Accounts with no verdict and no check running are picked up after
        // five seconds instead of after the full interval.
        val gap = now - lastSweep
        // An account with no verdict and no check running is picked up once 5000 ms have passed
        // since the last sweep, instead of waiting the full CHECK_EVERY_MS (600000 ms).
        val unasked = c.companyKeys.ready && gap >= 5_000 &&
            connectedIds.any { links[it] == null && it !in inFlight }
        if (now - lastSweep >= CHECK_EVERY_MS || unasked) refreshStale()
    }

    companion object {
        const val SANDBOX = "https://api.sandbox.namecheap.com"

        /** How old a verdict may get before it is checked again. */
        const val CHECK_EVERY_MS = 10 * 60 * 1000L

        /** The draft entry that holds an account's own name. */
        const val LABEL = "__label"
    }
}
