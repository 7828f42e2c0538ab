/*
 * Runs the flow for buying a domain from a chosen registrar: search a name, pick an offer, price
 * it as a quote, then place the order after the user types the name back. Compose state fields
 * hold each stage's input, progress and messages, and each network step launches a coroutine on
 * the shared scope that does its work on the io dispatcher and writes results back to that state.
 * A quote must exist before buyNow does anything, and every replaced or dropped quote passes
 * through discard so the shop that issued it can release it. Order records kept in settings block
 * a second quote or order for the same domain until clearOrderRecord removes them.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DomainOffer
import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.domains.DomainShop
import org.zalvotix.admin.domains.NamecheapDomainShop
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.NjallaDomainShop
import org.zalvotix.admin.domains.OvhDomainShop
import org.zalvotix.admin.domains.OwnerDetails
import org.zalvotix.admin.domains.PorkbunDomainShop
import org.zalvotix.admin.domains.PorkbunHost
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.DomainOrder
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The hub is refreshed only after an order succeeds, so the new domain shows up in its list.
 */
class DomainBuy(private val c: Controller, private val hub: DomainsHub) {
    /**
     * Each shop gets a lambda instead of a fixed client; for the two host lookups, the as? cast
     * yields null when that id is missing or holds a host of another type.
     */
    private val ovhShop = OvhDomainShop { c.ovh.api() }
    private val ncShop = NamecheapDomainShop { c.domains.host("namecheap") as? NamecheapHost }
    private val pbShop = PorkbunDomainShop { c.domains.host("porkbun") as? PorkbunHost }
    private val njShop = NjallaDomainShop { c.njalla.api() }

    var acknowledged by mutableStateOf<String?>(null)
    /**
     * A provider id, such as "porkbun", that shopFor maps to a shop; null means no company has
     * been picked yet.
     */
    var company by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var subsidiary by mutableStateOf(OvhCatalogue.subsidiaryFor(c.p.locale))
    var searching by mutableStateOf(false)
    var offer by mutableStateOf<DomainOffer?>(null)
    var message by mutableStateOf("")
    /**
     * The owner's country comes from the subsidiary only when that code has exactly two
     * characters, so "FR" gives "FR", and any longer code falls back to "GB".
     */
    var owner by mutableStateOf(OwnerDetails(country = subsidiary.takeIf { it.length == 2 } ?: "GB"))
    var privacy by mutableStateOf(true)

    // Null until priced.
    var quote by mutableStateOf<DomainQuote?>(null)
    // The shop that gave the current quote.
    private var quoteShop: DomainShop = ovhShop
    var quoting by mutableStateOf(false)
    var quoteError by mutableStateOf("")

    // The link carried by the last failure, if any.
    var errorLink by mutableStateOf<String?>(null)

    /**
     * buyNow refuses to start while this is WORKING or DONE, so a second tap cannot place a second
     * order.
     */
    var phase by mutableStateOf(ApplyPhase.IDLE)
    var buyMessage by mutableStateOf("")

    // Endings tried alongside the typed name in searchSet.
    val tlds = listOf(".com", ".org", ".net", ".eu", ".co.uk")
    var tld by mutableStateOf(".com")
    /**
     * Filled by searchSet in the order of the endings tried, while offer holds the one currently
     * selected.
     */
    var offers by mutableStateOf<List<DomainOffer>>(emptyList())

    // Companies that register domains and that have a shop here.
    val sellers: List<ProviderInfo> get() = ProviderCatalogue.all
        .filter { it.capabilities.contains(Capability.REGISTER_DOMAINS) && shopFor(it.id) != null }
        .sortedByDescending { connected(it.id) }

    /**
     * Ids not listed here give null, and that is what keeps other registrars out of sellers.
     */
    fun shopFor(id: String): DomainShop? = when (id) {
        "porkbun" -> pbShop
        "namecheap" -> ncShop
        "ovh" -> ovhShop
        "njalla" -> njShop
        else -> null
    }

    /**
     * With no company picked, messages say "the company" and shop falls back to ovhShop.
     */
    val companyName: String get() = company?.let { (ProviderCatalogue.byId(it)?.name ?: it) } ?: "the company"
    val shop: DomainShop get() = company?.let { shopFor(it) } ?: ovhShop
    /**
     * Each connected host id is reduced to its base id before comparing, so a host registered
     * under a variant id still counts as connected.
     */
    fun connected(id: String) =
        c.domains.hostIds().map { ProviderCatalogue.baseId(it) }.contains(id)

    /**
     * The query, owner, privacy, tld and offers are left as they are, and discard releases any
     * outstanding quote.
     */
    fun reset() {
        errorLink = null; company = null; acknowledged = null; offer = null; message = ""
        quoteError = ""; phase = ApplyPhase.IDLE; buyMessage = ""
        discard()
    }

    // The record of orders started from here. A pending one means the last answer
    // was lost, and ordering again could buy the same name twice.
    fun blockedBy(domain: String): String? {
        // Only the first record whose domain matches this exact string counts, and any state other
        // than "placed" is treated as unconfirmed; the message shows only the first ten characters
        // of the stamp.
        val prior = c.settings.domainOrders.firstOrNull { it.domain == domain } ?: return null
        return if (prior.state == "placed")
            "You already ordered $domain on ${UtcStamp.stamp(prior.at).take(10)}."
        else
            "An order for $domain was started on ${UtcStamp.stamp(prior.at).take(10)} and ${Brand.name} never heard back. Look in your orders at the company before trying again."
    }

    // Drop the recorded order for the domain, so it can be ordered again.
    fun clearOrderRecord(domain: String) {
        // This removes every record for the domain, whatever its state, which also unblocks a
        // pending order that was never confirmed.
        c.updateSettings(c.settings.copy(
            domainOrders = c.settings.domainOrders.filterNot { it.domain == domain }))
        buyMessage = ""
    }

    fun search() {
        val d = query.trim().lowercase().removePrefix("www.").trimEnd('.')
        if (!Zone.validDomain(d)) { message = "Type a whole name like example.org."; return }
        val bought = company ?: run { message = "Pick a company first."; return }
        if (!connected(bought)) { message = "Connect $companyName first."; return }
        // This check comes after the input checks, so a repeat tap during a search still gets its
        // message fixed but starts nothing.
        if (searching) return
        discard(); offer = null; message = ""; searching = true; phase = ApplyPhase.IDLE; buyMessage = ""
        c.scope.launch {
            try {
                // A domain already in the account is named instead of offered again.
                val mine = withContext(c.p.io) { searchHaveOwned(this@DomainBuy) }
                if (d in mine) {
                    message = "$d is already in your $companyName account."
                } else {
                    val o = withContext(c.p.io) { searchOffer(this@DomainBuy, d) }
                    offer = o
                }
            } catch (e: DnsException) { message = e.message ?: "$companyName would not search."
            } catch (e: Exception) { message = "Couldn't reach $companyName." }
            finally { searching = false }
        }
    }

    // Looks the name up under the chosen ending and up to two others.
    fun searchSet(base: String) {
        val name = base.trim().lowercase().removePrefix("www.").substringBefore('.').trim('-')
        if (name.isBlank() || !Zone.validDomain(name + tld)) { message = "Type a name like yourname."; return }
        val bought = company ?: run { message = "Pick a company first."; return }
        if (!connected(bought)) { message = "Connect $companyName first."; return }
        if (searching) return
        discard(); offer = null; offers = emptyList(); message = ""
        searching = true; phase = ApplyPhase.IDLE; buyMessage = ""
        // The chosen ending goes first, followed by the others in list order, three in all, so tld
        // ".eu" tries .eu, .com and .org.
        val tlds = (listOf(tld) + this.tlds.filter { it != tld }).take(3)
        c.scope.launch {
            try {
                val mine = withContext(c.p.io) { searchSetHaveOwned(this@DomainBuy) }
                // The lookups run at the same time on io. Names already owned give null and are
                // dropped, and awaiting in list order keeps offers in the order of the endings.
                val found = tlds.map { t ->
                    async(c.p.io) { (name + t).let { d -> if (d in mine) null else shop.search(subsidiary, d) } }
                }.mapNotNull { it.await() }
                offers = found
                // offer can stay null when none of the found names can be ordered.
                if (found.isNotEmpty()) {
                    // Open on the first one that can be ordered.
                    offer = found.firstOrNull { it.orderable }
                } else message = "$companyName would not search. Try again."
            } catch (e: Exception) { message = "Couldn't reach $companyName." }
            finally { searching = false }
        }
    }

    fun pickOffer(o: DomainOffer) {
        // Picking an offer that cannot be ordered, or the one already selected, changes nothing
        // and keeps the current quote.
        if (o.orderable && o.domain != offer?.domain) { discard(); quoteError = ""; offer = o }
    }

    // Owner fields still blank, when the shop needs an owner.
    fun needed(): List<String> = if (shop.needsOwner) owner.missing() else emptyList()

    fun priceIt() {
        val o = offer ?: return
        if (!o.orderable || quoting) return
        // A domain with an order record cannot be priced again until that record is cleared.
        blockedBy(o.domain)?.let { quoteError = it; return }
        val blanks = needed()
        if (blanks.isNotEmpty()) { quoteError = "Fill in: ${blanks.joinToString(", ")}."; return }
        quoteError = ""; errorLink = null; quoting = true; discard()
        // The shop is captured before launching, so quoteShop records the shop that actually
        // priced the name even if the company changes meanwhile.
        val s = shop
        c.scope.launch {
            try {
                quote = withContext(c.p.io) { priceQuote(this@DomainBuy, o) }
                quoteShop = s
            } catch (e: DnsException) {
                quoteError = e.message ?: "$companyName would not price that."
                errorLink = e.link
            } catch (e: Exception) { quoteError = "Couldn't reach $companyName." }
            finally { quoting = false }
        }
    }

    private fun discard() {
        // The release runs in its own coroutine and nothing waits for it; quote is cleared at
        // once.
        quote?.let { q -> val s = quoteShop; c.scope.launch { withContext(c.p.io) { s.discard(q) } } }
        quote = null
    }

    /**
     * Shows the total including tax, and the same string is stored with each order record.
     */
    fun total(q: DomainQuote) = Money.format(q.withTax, q.currency)

    fun buyNow(typed: String) {
        val q = quote ?: return
        if (phase == ApplyPhase.WORKING || phase == ApplyPhase.DONE) return
        // The comparison ignores surrounding spaces and case, so "Example.ORG " confirms
        // "example.org".
        if (!typed.trim().equals(q.domain, true)) {
            buyMessage = "Type the domain name exactly to confirm."; return
        }
        blockedBy(q.domain)?.let { buyMessage = it; return }
        phase = ApplyPhase.WORKING; buyMessage = "Checking your account, then placing the order"; errorLink = null
        c.scope.launch {
            try {
                // Refuse a domain already in the account before ordering.
                val mine = withContext(c.p.io) { buyNowOwned(this@DomainBuy) }
                if (q.domain in mine) {
                    phase = ApplyPhase.FAILED
                    buyMessage = "${q.domain} is already in your $companyName account. Nothing was ordered."
                    return@launch
                }
                // Written down first, so a request lost in flight never invites
                // a second order for the same name.
                c.updateSettings(c.settings.copy(domainOrders =
                    c.settings.domainOrders.filterNot { it.domain == q.domain } +
                        DomainOrder(q.domain, c.p.now(), "pending", null, total(q))))
                // The settings are read again after checkout instead of reusing the copy taken
                // before it, and the pending record is replaced by a "placed" one that carries the
                // order id.
                val placed = withContext(c.p.io) { buyNowCheckout(this@DomainBuy, q) }
                val final = c.settings
                c.updateSettings(final.copy(domainOrders =
                    final.domainOrders.filterNot { it.domain == q.domain } +
                        DomainOrder(q.domain, c.p.now(), "placed", placed.orderId, total(q))))
                // Cleared without discard, because the order has used up this quote.
                quote = null
                // Remember the selected server for the new domain, unless it is a paired member.
                c.selectedServer?.takeIf { it.paired?.isMember != true }?.let { s ->
                    c.updateSettings(c.settings.copy(domainServers =
                        c.settings.domainServers + (q.domain.lowercase() to s.id)))
                }
                val url = placed.url
                buyMessage = if (url != null)
                    "Ordered. Pay it at $url if $companyName asks."
                else "Ordered. $companyName is registering ${q.domain}; it appears in your list in a few minutes."
                // A failure to switch on privacy does not fail the order; its note is added after
                // the order message, and phase still becomes DONE.
                if (privacy) {
                    buyMessage = "$buyMessage ${runCatching {
                        withContext(c.p.io) { buyNowPrivacy(this@DomainBuy, q) }
                    }.getOrElse { "Privacy could not be switched on yet: do it from the domain's page." }}"
                }
                phase = ApplyPhase.DONE
                hub.refresh(true)
            } catch (e: DnsException) {
                phase = ApplyPhase.FAILED
                errorLink = e.link
                buyMessage = when {
                    // A failure that comes with a link removes only the pending record, inside
                    // runCatching, so a failed save cannot hide the message shown to the user.
                    e.link != null -> {
                        // Clear the pending record, or the domain stays blocked here.
                        runCatching {
                            c.updateSettings(c.settings.copy(
                                domainOrders = c.settings.domainOrders.filterNot {
                                    it.domain == q.domain && it.state == "pending" }))
                        }
                        e.message ?: ""
                    }
                    // An uncertain answer leaves the pending record in place, so blockedBy keeps
                    // refusing this domain until clearOrderRecord is called.
                    e.uncertain -> "${e.message ?: "$companyName gave no clear answer, so ${q.domain} may be ordered."} Nothing more will be ordered for it until you have looked."
                    else -> "${e.message ?: "$companyName did not take the order."} Look at your orders there before trying again, so you don't order twice."
                }
            } catch (e: Exception) {
                // Here the pending record also stays, so the domain stays blocked.
                phase = ApplyPhase.FAILED
                buyMessage = "Couldn't reach $companyName. Look at your orders there before trying again, so you don't order twice."
            }
        }
    }
}
