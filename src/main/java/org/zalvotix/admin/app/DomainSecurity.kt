package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnssecInfo
import org.zalvotix.admin.domains.DsRegistrar
import org.zalvotix.admin.domains.ScopedToken

/**
 * DNSSEC for a domain's signing host: the key details, adding the fingerprint
 * at the registrar, and a key limited to one domain.
 */
class DomainSecurity(private val c: Controller, private val hub: DomainsHub) {

    /** DNSSEC details per domain, fetched only when asked for. */
    val dnssec = mutableStateMapOf<String, DnssecInfo>()
    /** Messages about a domain's DNSSEC state, per domain. */
    val dnssecMessage = mutableStateMapOf<String, String>()
    var dnssecBusy by mutableStateOf(false)
    /** Messages about a domain's limited key, per domain. */
    val keyMessage = mutableStateMapOf<String, String>()
    var keyBusy by mutableStateOf(false)

    /** The domain's DNS host when it is a deSEC host. */
    fun signer(d: String): DesecHost? =
        hub.row(d)?.editHost?.let { hub.host(it) as? DesecHost }

    /** The id of the domain's DNS host when it is a deSEC host. */
    private fun signerKey(d: String): String? =
        hub.row(d)?.editHost?.takeIf { hub.host(it) is DesecHost }

    /** The host where the domain is registered, when it can take a fingerprint. */
    fun registrar(d: String): DsRegistrar? {
        // If several accounts list d as registered, the first in map order wins.
        val id = hub.inventory.entries
            .firstOrNull { (_, ds) -> ds.any { it.name == d && it.registered } }
            ?.key ?: return null
        return hub.host(id) as? DsRegistrar
    }

    fun loadDnssec(d: String) {
        val host = signer(d) ?: return
        // One flag covers all domains; a second request while busy is ignored without a message.
        if (dnssecBusy) return
        dnssecBusy = true
        c.scope.launch {
            try {
                dnssec[d] = withContext(c.p.io) { host.dnssec(d) }
                // Old messages are cleared only on success; on failure the last details stay in
                // dnssec.
                dnssecMessage.remove(d)
            } catch (e: DnsException) {
                dnssecMessage[d] = e.message ?: "Couldn't read the DNSSEC details."
            } catch (e: Exception) {
                dnssecMessage[d] = "Couldn't reach ${host.name}."
            } finally {
                dnssecBusy = false
            }
        }
    }

    /** Why the fingerprint should not be added yet, or null once public DNS
     *  shows the signer answering for the domain. */
    fun why(d: String): String? {
        val host = signer(d) ?: return "No signing company is connected for $d."
        val live = hub.live[d]
        return when {
            // Covers both no live result yet and a result that did not reach the name servers.
            live?.reached != true ->
                "Public DNS has not shown which name servers answer for $d yet. " +
                    "Press Check now first; the fingerprint is only added once it shows ${host.name}."
            // live.reached is true here; a null company still blocks, shown as "Other name
            // servers".
            live.reached && live.company != host.name ->
                "${live.company ?: "Other name servers"} still answer for $d, not ${host.name}. " +
                    "Adding ${host.name}'s fingerprint now would make $d fail for everyone whose " +
                    "resolver checks DNSSEC. Switch the name servers first, wait until they show, " +
                    "then add it."
            else -> null
        }
    }

    /** Give the domain's fingerprint to its registrar. */
    fun addForMe(d: String) {
        val r = registrar(d) ?: return
        val info = dnssec[d] ?: return
        if (dnssecBusy) return
        // Checked before the busy flag is set, so the reason is shown without starting any work.
        val blocked = why(d)
        if (blocked != null) { dnssecMessage[d] = blocked; return }
        dnssecBusy = true
        dnssecMessage[d] = "Giving it to ${r.name}…"
        c.scope.launch {
            try {
                dnssecMessage[d] = withContext(c.p.io) { r.addDs(d, info) }
                // Check the live state again.
                hub.live.remove(d); hub.refreshLive(true)
            } catch (e: DnsException) {
                dnssecMessage[d] = e.message ?: "${r.name} would not take it."
            } catch (e: Exception) {
                dnssecMessage[d] = "Couldn't reach ${r.name}."
            } finally {
                dnssecBusy = false
            }
        }
    }

    fun checkAgain(d: String) { hub.live.remove(d); hub.refreshLive(true) }

    // ---- a key managed to one domain -----------------------------------

    private fun account(d: String): String? = signerKey(d)
    fun hasScoped(d: String) = signer(d)?.hasScoped(d) == true
    fun accountKeyForgotten(d: String) = account(d)
        ?.let { c.providers.stored(it)?.get(LIMITED) == "1" } == true

    /** Domains whose DNS this account hosts that have no key of their own yet. */
    private fun missing(accountKey: String): List<String> =
        hub.inventory[accountKey].orEmpty().filter { it.hostsDns }.map { it.name }
            .filter { c.providers.stored(accountKey)?.containsKey("scoped.$it") != true }

    fun canForgetAccountKey(d: String): Boolean {
        val a = account(d) ?: return false
        return missing(a).isEmpty() && !accountKeyForgotten(d)
    }
    /** How many domains on the account still have no key of their own. */
    fun othersWithout(d: String) = account(d)?.let { missing(it).size } ?: 0

    /**
     * Ask the company for a key that changes this domain and nothing else, use
     * it once to read the domain's zone, and keep it.
     */
    fun makeLimitedKey(d: String) {
        val host = signer(d) ?: return
        val key = account(d) ?: return
        if (keyBusy) return
        // Once forgotten, the stored account token is one domain's key, so it cannot make keys for
        // others.
        if (accountKeyForgotten(d)) {
            keyMessage[d] = "The account-wide key is gone. Connect the account again to make more keys."
            return
        }
        if (!c.providers.needKeeper()) {
            keyMessage[d] = c.providers.message
            return
        }
        keyBusy = true
        keyMessage[d] = "Making a key for $d only…"
        c.scope.launch {
            var made: ScopedToken? = null
            try {
                val t = withContext(c.p.io) { host.makeScopedToken(d) }
                made = t
                // Read this domain's own zone with the new key. If that fails,
                // nothing is stored.
                withContext(c.p.io) {
                    // A separate host holding only the new token for d, so a successful read shows
                    // the new key itself works for this domain. The desec.io base is used when
                    // hub.bases has no "desec" entry.
                    DesecHost(c.p.http, "", hub.bases["desec"] ?: "https://desec.io/api/v1",
                        mapOf(d to t.token)).read(d)
                }
                val saved = c.providers.updateStored(key) {
                    it["scoped.$d"] = t.token
                    it[SCOPED_ID + d] = t.id
                }
                keyMessage[d] = if (saved) "Done. ${Brand.name} now uses a key that can only change $d."
                    else "LibreVault is not ready, so the new key was not kept. It was deleted again."
                // A key that could not be kept is deleted again.
                if (!saved) withContext(c.p.io) { runCatching { host.deleteToken(t.id) } }
                    .onFailure {
                        keyMessage[d] = "LibreVault is not ready, so the new key was not kept, and it " +
                            "could not be deleted. Delete it on ${host.name}'s token page."
                    }
                // Cleared here so the finally block does not delete a key that was stored, or one
                // already deleted just above.
                made = null
            } catch (e: DnsException) {
                keyMessage[d] = e.message ?: "The key could not be made."
            } catch (e: Exception) {
                keyMessage[d] = "Couldn't reach ${host.name}."
            } finally {
                // A key made but not kept is deleted again.
                made?.let { m -> withContext(c.p.io) { runCatching { host.deleteToken(m.id) } } }
                keyBusy = false
            }
        }
    }

    /**
     * Replace the stored account-wide key with one of the domain keys and mark
     * the account as limited.
     */
    fun forgetAccountKey(d: String) {
        val key = account(d) ?: return
        // Only allowed when every DNS-hosted domain on the account already has its own key and the
        // account is not limited yet.
        if (!canForgetAccountKey(d)) return
        val stored = c.providers.stored(key) ?: return
        // Ids are stored under "scopedId.<domain>", which does not match "scoped.", so only tokens
        // are picked. Which domain's token becomes the account token depends on map order.
        val first = stored.entries.firstOrNull { it.key.startsWith("scoped.") }?.value ?: return
        if (c.providers.updateStored(key) {
                it["token"] = first
                it[LIMITED] = "1"
            }) {
            keyMessage[d] = "Forgotten. To stop the old key working everywhere, " +
                "delete it on the company's token page too."
            c.providers.refreshStale(true)
        }
    }

    companion object {
        const val LIMITED = "limited"
        const val SCOPED_ID = "scopedId."
    }
}
