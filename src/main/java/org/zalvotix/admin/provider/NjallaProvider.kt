/*
 * Adapts a Njalla API client, fetched through the `api` supplier on every call, to the
 * `HostingProvider` contract. The adapter covers listing plans and servers, quoting against the
 * prepaid wallet, buying, power actions and a polled reinstall. `quote` checks the wallet, and
 * `buy` then orders the plan from that quote for one month. `newServerId` hands back the new
 * server's id, because `buy` stores that id as the order id. The companion functions turn Njalla's
 * free-text `osState` and `status` into the busy test and the short state shown in the UI.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaCatalogue
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.njalla.NjallaServer
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * Njalla as a [HostingProvider]: plans and prices for its server types, one
 * call to buy, its power controls, and a reinstall that takes the SSH key.
 *
 * There is no rescue system, so turning rescue on is refused.
 */
class NjallaProvider(
    private val p: Platform,
    private val api: () -> NjallaApi?,
) : HostingProvider {

    override val type = ProviderType.NJALLA
    override val name = "Njalla"
    override val signUpUrl = "https://njal.la/servers/"
    override val creditHint = "Njalla is paid from a prepaid wallet. Add credit before you order."
    override val keyAtOrder = true
    override val emailsRescuePassword = false
    override val hasRescue = false

    /**
     * The supplier is asked again on each call, so a connection made or dropped later takes effect
     * at once; a null client becomes a `HostFailure` with code 0.
     */
    private fun requireApi(): NjallaApi = api() ?: throw HostFailure(0, "Njalla is not connected")

    /**
     * The subsidiary and force arguments are ignored, and any failure fetching server types is
     * passed on as null rather than thrown.
     */
    override fun plans(subsidiary: String, force: Boolean): Catalogue =
        NjallaCatalogue.catalogue(p.now(), runCatching { requireApi().serverTypes() }.getOrNull())

    override fun servers(): List<RemoteServer> = requireApi().servers().map { s ->
        val spec = NjallaCatalogue.spec(s.type)
        // A type the catalogue does not know gets empty specs, and the plan name below falls back
        // to the raw type.
        val detail = spec?.let { "${it.cpu} vCPU · ${it.ramGb} GB RAM · ${it.diskGb} GB disk" } ?: ""
        // The place is fixed, and a blank name shows the id instead.
        RemoteServer(
            provider = ProviderType.NJALLA,
            id = s.id,
            name = s.name.ifBlank { s.id },
            ip = s.ipv4,
            plan = spec?.name ?: s.type,
            specs = detail,
            place = "Sweden",
            state = stateWords(s),
            expires = s.expiry,
            autoRenew = s.autorenew,
        )
    }

    /** A server is ready once it has an address and its state reads Running. */
    override fun ready(server: RemoteServer): Boolean =
        !server.ip.isNullOrBlank() && server.state == "Running"

    override fun newServerId(purchase: Purchase): String? = purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val njalla = requireApi()
        if (njalla.debianImage() == null) {
            throw HostFailure(0, "Njalla has no Debian to install")
        }
        val balance = njalla.balance()
        // The small tolerance keeps rounding from refusing an exact balance: 14.999999999999998
        // against a 15.0 plan passes.
        if (balance + 1e-9 < plan.monthly) {
            throw NjallaFailure(
                0,
                NjallaApi.lowBalanceMessage(balance, plan.monthly),
                lowBalance = true,
                link = "https://njal.la/settings/",
            )
        }
        // The plan and place codes are joined with a bar as the cart id, and both prices are the
        // list price, which is why the quote is marked inexact.
        return Quote(
            provider = ProviderType.NJALLA,
            cartId = "${plan.code}|${place.code}",
            plan = plan,
            place = place,
            currency = plan.currency,
            withoutTax = plan.monthly,
            withTax = plan.monthly,
            withTaxText = null,
            contracts = listOf("Njalla's terms" to "https://njal.la/terms/"),
            exact = false,
            note = "Njalla does not give a price for an order in advance. This is its " +
                "list price for one month, paid from your wallet. Your Njalla account shows " +
                "the amount taken.",
        )
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // A blank key counts as no key, because Njalla installs the key at order time.
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: Njalla puts it on the new server.")
        val njalla = requireApi()
        val image = njalla.debianImage() ?: throw HostFailure(0, "Njalla has no Debian to install")
        // Buys a single month at the plan's monthly list price.
        val server = njalla.addServer(
            name = "ZalvoTix",
            type = quote.plan.code,
            os = image,
            sshKey = key,
            months = 1,
            price = quote.plan.monthly,
        )
        return Purchase(orderId = server.id, payUrl = null)
    }

    override fun discardQuote(quote: Quote) {
        // Njalla cannot price an order in advance, so there is nothing pending to cancel.
    }

    override fun restart(id: String) {
        requireApi().restartServer(id)
    }

    override fun powerOn(id: String) {
        requireApi().startServer(id)
    }

    override fun powerOff(id: String) {
        requireApi().stopServer(id)
    }

    /**
     * Turning rescue off succeeds without doing anything.
     */
    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // There is no rescue image to boot from, so turning rescue on is refused.
        if (on) throw HostFailure(0, "Njalla has no rescue system.")
    }

    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        val njalla = requireApi()

        step("Looking for Debian")
        val image = njalla.debianImage() ?: throw HostFailure(0, "Njalla has no Debian to install")

        val server = njalla.servers().firstOrNull { it.id == id }
            ?: throw HostFailure(0, "Njalla does not list that server")
        // The reset needs the server's current type, so a server without one is treated as not
        // listed.
        val type = server.type ?: throw HostFailure(0, "Njalla does not list that server")

        step("Asking Njalla to reinstall")
        njalla.resetServer(id, image, publicKey, type)

        step("Njalla is installing $image")
        // If the server never reports busy, an idle state only counts after 90 seconds: with
        // `pollMs` 5000, that is after 18 sleeps. A poll where the server is missing from the list
        // is skipped.
        var busySeen = false
        var elapsed = 0L
        while (elapsed <= waitMs) {
            val now = njalla.servers().firstOrNull { it.id == id }
            if (now != null) {
                if (NjallaProvider.busy(now)) {
                    busySeen = true
                } else {
                    // Finished once it has been seen installing, or after 90 seconds,
                    // and it reports an address.
                    val finished = busySeen || elapsed >= 90_000L
                    if (finished && now.ipv4 != null) return
                }
            }
            p.sleep(pollMs)
            // The step is at least 1 ms, so a zero or negative `pollMs` still lets the loop end.
            // The last check happens when `elapsed` equals `waitMs`.
            elapsed += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(0, "The reinstall is taking longer than expected. Check the server at Njalla.")
    }

    companion object {
        /**
         * A null state becomes empty, and the text is lowercased so matching ignores case.
         */
        private fun String?.words(): String = orEmpty().lowercase()

        /** Parts of Njalla's state words that mean the server is still being built. */
        private val BUSY = listOf("install", "pending", "creat", "provision", "reset", "build", "setup", "starting")

        /**
         * The server counts as busy if either `osState` or `status` contains any fragment; for
         * example, "creat" matches both "creating" and "created".
         */
        fun busy(s: NjallaServer): Boolean {
            val words = listOf(s.osState.words(), s.status.words())
            return words.any { w -> BUSY.any { w.contains(it) } }
        }

        /** A short state for the UI, from Njalla's own words for the server. */
        fun stateWords(s: NjallaServer): String {
            val words = listOf(s.osState.words(), s.status.words())
            // Prefers the first word that is neither blank nor "active" or "ok", looking at
            // `osState` before `status`. Otherwise it falls back to `osState`, or to `status` when
            // `osState` is blank.
            val w = words.firstOrNull { it.isNotBlank() && it !in setOf("active", "ok") }
                ?: s.osState.words().ifBlank { s.status.words() }
            // The branches are tried in order, so a busy server never reads as off. For example,
            // `osState` "active" with `status` "stopped" gives "Switched off", and "rescue_mode"
            // becomes "Rescue mode".
            return when {
                busy(s) -> if (w.contains("install") || w.contains("reset")) "Installing" else "Setting up"
                w.contains("stop") || w.contains("off") -> "Switched off"
                w.contains("expire") || w.contains("suspend") -> "Suspended"
                // No state words at all also read as Running.
                w.isBlank() || w in setOf("running", "active", "ok", "started", "on") -> "Running"
                else -> w.replace('_', ' ').replaceFirstChar { it.uppercase() }
            }
        }
    }
}
