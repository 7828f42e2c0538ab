package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.HetznerDnsHost
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaHost
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Holds each account's domains, its last read error and whether its address was refused, all keyed
 * by account id.
 */
class DomainsHub(internal val controller: Controller) {

  val inventory: SnapshotStateMap<String, List<HostDomain>> = mutableStateMapOf()
  val inventoryErrors: SnapshotStateMap<String, String> = mutableStateMapOf()
  private var autoRefresh = false
  private var inventoryAt = 0L
  // Hosts that answered again after an error; linked again once the refresh is done.
  private val recovered = LinkedHashSet<String>()
  val addressRefused: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
  private val ipAtRefusal = HashMap<String, String>()
  private var lastTryAt = 0L
  private val plans = DomainPlans(this)

  /** The live DNS host for one account, built from its stored credentials. Null when the account
   *  has none. */
  fun host(id: String): DnsHost? = when (ProviderCatalogue.baseId(id)) {
    "njalla" -> controller.providers.stored(id)?.get("token")?.takeIf { it.isNotBlank() }
      ?.let { NjallaHost(NjallaApi(controller.p.http, it, bases["njalla"] ?: "https://njal.la/api/1/")) }
    "porkbun" -> controller.providers.stored(id)?.let {
      // Missing keys become empty strings, so the host is still built; only Njalla requires a
      // non-blank token.
      PorkbunHost(controller.p.http, it["apiKey"] ?: "", it["secretKey"] ?: "",
        bases["porkbun"] ?: "https://api.porkbun.com/api/json/v3")
    }
    "hetzner-dns" -> controller.providers.stored(id)?.get("token")?.let {
      HetznerDnsHost(controller.p.http, it, bases["hetzner-dns"] ?: "https://dns.hetzner.com/api/v1")
    }
    // OVH is sign-in, not a token: the API handle is taken from the OVH session on demand.
    "ovh" -> if (controller.ovh.connected)
      OvhDnsHost({ OvhCatalogue.subsidiaryFor(controller.p.locale) }, { controller.ovh.api() }) else null
    // deSEC takes the token plus any stored "scoped." entries, without their prefix.
    "desec" -> controller.providers.stored(id)?.let { fields ->
      DesecHost(controller.p.http, fields["token"] ?: return null,
        bases["desec"] ?: "https://desec.io/api/v1",
        fields.filterKeys { it.startsWith("scoped.") }.mapKeys { it.key.removePrefix("scoped.") })
    }
    // Namecheap is reached through its own Http.
    "namecheap" -> controller.providers.stored(id)?.let {
      NamecheapHost(controller.namecheapVia, it["apiUser"] ?: "", it["apiKey"] ?: "",
        it["clientIp"] ?: "", bases["namecheap"] ?: "https://api.namecheap.com")
    }
    else -> null
  }

  /** Reads every server's domains and, unless the cached inventory is still fresh or [force] is
   *  set, every host's domains. */
  fun refresh(force: Boolean = false) {
    // Until autoRefresh is set, refresh does nothing at all.
    if (!autoRefresh) return
    // Each server reachable over SSH that isn't a paired member reads its own domains.
    for (s in controller.servers.toList()) {
      // Server reads are launched and not awaited, so they run even when the host read below is
      // skipped.
      if (controller.hasSsh(s) && s.paired?.isMember() != true) controller.scope.launch { readServer(s, force) }
    }
    // While a full host read is running, only the server reads above start.
    if (listBusy) return
    plans.resumeAll()
    // Skip the full read while the inventory is less than ten minutes old.
    if (!force && inventory.isNotEmpty() && controller.p.now() - inventoryAt < 600_000L) {
      refreshLive(false)
      return
    }
    // Set before launching, so a second refresh arriving before the coroutine starts returns at
    // the listBusy check.
    listBusy = true
    lastTryAt = controller.p.now()
    controller.scope.launch {
      try {
      // Hosts are read one after another; an account with no credentials is skipped and keeps its
      // earlier entry.
      for (id in hostIds()) host(id)?.let { h -> readInventory(id, h) }
      // A connection that was removed has nothing left to reach, so what it held is dropped with it.
      for (id in inventory.keys.toList()) if (id !in hostIds()) { inventory.remove(id); inventoryErrors.remove(id); addressRefused.remove(id) }
      // Errors for accounts that never got an inventory entry are not covered by the loop above.
      for (id in inventoryErrors.keys.toList()) if (id !in hostIds()) { inventoryErrors.remove(id); addressRefused.remove(id) }
      // Stamped even when some hosts failed, so failed hosts wait out the same ten minutes.
      inventoryAt = controller.p.now()
      // Link the servers to the domains now known.
      val fresh = ServerScope.linkDomains(controller.servers.toList(), controller.settings, allNames())
      if (fresh != controller.settings) controller.updateSettings(fresh)
      } finally { listBusy = false }
      refreshLive(force)
      // Recovered hosts are linked only after linkDomains has run with the new names.
      for (id in recovered.toList()) { recovered -= id; afterLink(id) }
    }
  }

  /** Reads each host's domains that have neither been read nor failed yet. */
  suspend fun ensureRead() {
    // A host that failed is not retried here.
    for (id in hostIds()) if (inventory[id] == null && id !in inventoryErrors)
      host(id)?.let { readInventory(id, it) }
  }

  /** Reads one host's domains into [inventory]; a failure is kept in [inventoryErrors]. */
  private suspend fun readInventory(id: String, h: DnsHost) {
    // Cancellation is rethrown first so the catch-all below does not record it as a host failure.
    try {
      val domains = withContext(controller.p.io) { h.domains() }
      inventory[id] = domains; if (id in inventoryErrors) recovered += id
      inventoryErrors.remove(id); addressRefused.remove(id)
    }
    catch (e: CancellationException) { throw e }
    catch (e: DnsException) { inventoryErrors[id] = e.message ?: "Couldn't read the domains."; addressRefused[id] = e.addressRefused; ipAtRefusal[id] = publicIp }
    // It never answered: whatever it answered before stays in the inventory.
    catch (e: Exception) { inventoryErrors[id] = "Couldn't reach ${h.name}." ; addressRefused[id] = false; ipAtRefusal[id] = publicIp }
  }

}
