package org.zalvotix.admin.provider

import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboCatalogue
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * Contabo as a hosting provider: its built-in catalogue and list prices, its servers, and ordering, power,
 * rescue and reinstall through its API. A server gets the chosen SSH key through a Contabo secret.
 */
class ContaboProvider(
    private val p: Platform,
    /** The connected Contabo API, or null when Contabo is not connected. */
    private val api: () -> ContaboApi?,
) : HostingProvider {
    override val type = ProviderType.CONTABO
    override val name = "Contabo"

    override val signUpUrl = "https://contabo.com/en/vps/"

    override val creditHint = "Contabo sometimes runs offers for new customers. Check its price page before you buy."

    /** The SSH key goes in with the order, so it is asked for before anything is bought. */
    override val keyAtOrder = true

    override val emailsRescuePassword = false

    /**
     * The connection is read on every call, so connecting Contabo later takes effect without a new
     * provider.
     */
    private fun requireApi(): ContaboApi = api() ?: throw HostFailure(0, "Contabo is not connected")

    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        // The catalogue is built in; it is given the current time.
        return ContaboCatalogue.catalogue(p.now().toLong())
    }

    override fun servers(): List<RemoteServer> = requireApi().instances().map { i ->
        val specs = listOfNotNull(
            i.cpu?.let { "$it vCPU" },
            i.ramGb?.let { "$it GB RAM" },
            i.diskGb?.let { "$it GB disk" },
        ).joinToString(" · ")
        RemoteServer(
            provider = ProviderType.CONTABO,
            id = i.id,
            name = i.displayName.ifBlank { i.name.ifBlank { i.id } },
            ip = i.ip,
            plan = i.productName ?: ContaboCatalogue.planName(i.productId) ?: i.productId,
            specs = specs,
            place = i.regionName,
            state = stateWords(i.status),
            expires = i.cancelDate,
            autoRenew = if (i.cancelDate != null) false else null,
            inRescue = i.status == "rescue",
        )
    }

    /**
     * This compares against the screen word from stateWords, not Contabo's raw "running".
     */
    override fun ready(server: RemoteServer): Boolean = server.ip?.isNotBlank() == true && server.state == "Running"

    /** The id that the order hands back stands for the new server. */
    override fun newServerId(purchase: Purchase): String? = purchase.orderId

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        // A server needs a Debian image, so its absence is reported before anything is ordered.
        requireApi().debianImages().firstOrNull()
            ?: throw HostFailure(0, "Contabo has no Debian to install")
        return Quote(
            provider = ProviderType.CONTABO,
            cartId = "${plan.code}|${place.code}",
            plan = plan,
            place = place,
            currency = plan.currency,
            // The list price, before VAT and any discount.
            withoutTax = plan.monthly,
            withTax = plan.monthly,
            withTaxText = null,
            contracts = listOf("Contabo's terms and conditions" to "https://contabo.com/en/legal/terms-and-conditions/"),
            exact = false,
            note = "Contabo cannot price an order in advance. This is its list price for a one-month contract, " +
                "before VAT and any discount. Its invoice is final and can include a one-time set-up fee.",
        )
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        // The key is checked first, before anything is asked of Contabo.
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: Contabo puts it on the new server.")
        val c = requireApi()
        val image = c.debianImages().firstOrNull() ?: throw HostFailure(0, "Contabo has no Debian to install")
        // The key goes in as a Contabo secret.
        val secret = c.sshSecret(key)
        val order = c.create(
            productId = quote.plan.code,
            region = quote.place.code,
            imageId = image.id,
            sshSecretId = secret,
            displayName = "ZalvoTix",
            // One month, the period the catalogue is priced at.
            period = 1,
        )
        // Only the order id is known at this point, and newServerId reads the server from it.
        return Purchase(orderId = order, payUrl = null)
    }

    override fun discardQuote(quote: Quote) {
        // A quote reserves nothing, so there is nothing to hand back.
    }

    // ── The box ───────────────────────────────────────────────────────────────

    override fun restart(id: String) {
        requireApi().restart(id)
    }

    override fun powerOn(id: String) {
        requireApi().start(id)
    }

    override fun powerOff(id: String) {
        requireApi().stop(id)
    }

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        // Only switching rescue on sends a request. Switching it off returns without calling
        // Contabo.
        if (!on) return
        // Rescue mode takes the key as a secret too.
        val key = publicKey?.takeIf { it.isNotBlank() } ?: throw HostFailure(0, "Choose the SSH key first.")
        val c = requireApi()
        c.rescue(id, c.sshSecret(key))
    }

    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        val c = requireApi()

        step("Looking for Debian")
        // The first Debian image Contabo lists is used, the same choice as in quote and buy.
        val image = c.debianImages().firstOrNull() ?: throw HostFailure(0, "Contabo has no Debian to install")

        // The key goes in as a secret given to the reinstall itself.
        val secret = c.sshSecret(publicKey)
        step("Asking Contabo to reinstall")
        c.reinstall(id, image.id, secret)

        step("Contabo is installing ${image.name}")
        // Polls until the server runs again, up to waitMs.
        var left = 0L
        var sawInstalling = false
        // The check is inclusive, so one more poll happens when the count reaches waitMs exactly.
        while (left <= waitMs) {
            val instance = c.instance(id)
            when (instance.status) {
                "installing", "provisioning", "reset_password" -> sawInstalling = true
                "running" -> {
                    // Right after the request the status can still be "running" from before the reinstall, so it
                    // counts only once a busy status was seen or 90 seconds have passed, and only with an address.
                    if ((sawInstalling || left >= 90_000) && !instance.ip.isNullOrBlank()) return
                }
                "error" -> throw HostFailure(0, instance.error ?: "Contabo could not finish the reinstall.")
            }
            p.sleep(pollMs)
            // Time is counted by polls, not by the clock, and each poll adds at least 1 ms, so the
            // loop ends even when pollMs is zero or negative. With waitMs 600000 and pollMs 5000
            // that is 121 polls.
            left += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(0, "The reinstall is taking longer than expected. Check the server at Contabo.")
    }

    companion object {
        /** Contabo's status names as words for the screen; unknown ones get spaces and a capital letter. */
        fun stateWords(s: String): String = when (s) {
            "running" -> "Running"
            "installing" -> "Installing"
            "provisioning" -> "Setting up"
            "pending_payment" -> "Waiting for payment"
            "reset_password" -> "Resetting the password"
            "verification_required" -> "Needs verification"
            "rescue" -> "In rescue mode"
            "stopped" -> "Switched off"
            "error" -> "Error"
            else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
