/*
 * Adapts a Hetzner client to the HostingProvider operations: catalogue, server list, quote,
 * purchase, power and rescue actions, and reinstall. Every operation asks the api lambda for a
 * fresh client through client(), so any call made while the lambda returns null fails with
 * HostFailure code 0. A quote only checks that the server type, its price at the location and a
 * Debian image all exist. buy then registers the SSH key and creates the server, returning the
 * server id as the order id, which newServerId hands back so servers and ready can follow it.
 * Hetzner statuses become screen words through stateWords, and ready compares against one of those
 * words, so the two must stay in step.
 */
package org.zalvotix.admin.provider

import java.util.Locale
import org.zalvotix.admin.hetzner.HetznerApi
import org.zalvotix.admin.hetzner.HetznerCatalogue
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * "Hetzner" on the list.
 *
 * A Hetzner server is ordered in one call, and the public key goes onto it when
 * it is created. So [buy] demands a key, and the new server is followed by its
 * id until [ready].
 */
internal class HetznerProvider(
    private val p: Platform,
    private val api: () -> HetznerApi?,
) : HostingProvider {

    override val type = ProviderType.HETZNER
    override val name = "Hetzner"

    override val signUpUrl = "https://www.hetzner.com/cloud"

    override val creditHint =
        "Hetzner may ask a new account to verify its identity " +
            "before it can order servers."

    /** The SSH key is put on the server when it is ordered. */
    override val keyAtOrder: Boolean get() = true

    override val emailsRescuePassword: Boolean get() = false

    /** A rebuild installs a fresh image without the key. */
    override val reinstallDropsKey: Boolean get() = true

    /** Throws when Hetzner is not connected. */
    private fun client(): HetznerApi = api() ?: throw HostFailure(
        0,
        "Hetzner is not connected",
    )

    /**
     * Builds the catalogue on each call from live server types and locations, stamped with the
     * platform clock as a Long.
     */
    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        val c = client()
        return HetznerCatalogue.catalogue(
            types = c.serverTypes(),
            locations = c.locations(),
            now = p.now().toLong(),
        )
    }

    override fun servers(): List<RemoteServer> = client().servers().map {
        // Only the values Hetzner reported are listed, joined by a middle dot. For example, 2
        // cores, 4.0 GB memory and 40 GB disk give "2 vCPU · 4 GB RAM · 40 GB disk". Memory is
        // truncated by toInt.
        val specs = listOfNotNull(
            it.cores?.let { c -> "$c vCPU" },
            it.memoryGb?.let { m -> "${m.toInt()} GB RAM" },
            it.diskGb?.let { d -> "$d GB disk" },
        ).joinToString(" · ")
        // A blank name falls back to the id. The place joins the city and the country name, and
        // becomes null when both are missing.
        RemoteServer(
            provider = ProviderType.HETZNER,
            id = it.id,
            name = it.name.ifBlank { it.id },
            ip = it.ip,
            plan = it.typeName.uppercase(Locale.ROOT),
            specs = specs,
            place = listOfNotNull(it.city, it.country?.let(HetznerCatalogue::countryName))
                .joinToString(", ").ifBlank { null },
            state = stateWords(it.status),
            null,
            null,
            inRescue = it.rescue,
        )
    }

    /**
     * Compares with the screen word "Running" from stateWords, not Hetzner's raw "running", so it
     * only matches servers built by servers().
     */
    override fun ready(server: RemoteServer): Boolean =
        !server.ip.isNullOrBlank() && server.state == "Running"

    /**
     * The server's own number, which [servers] will know it by, so [ready] has
     * something to look at.
     */
    override fun newServerId(purchase: Purchase): String? = purchase.orderId

    /**
     * The price is looked up by location code, and the cart id packs both codes around a pipe:
     * plan X and place Y give "X|Y". Checking for Debian here makes a missing image fail at quote
     * time rather than at buy.
     */
    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        val c = client()
        val info = c.serverTypes().firstOrNull { it.name == plan.code }
            ?: throw HostFailure(0, "Hetzner no longer sells ${plan.name}")
        val price = info.prices[place.code]
            ?: throw HostFailure(0, "Hetzner does not sell ${plan.name} in ${place.city}")
        if (c.debianImages().firstOrNull() == null) {
            throw HostFailure(0, "Hetzner has no Debian to install")
        }
        return Quote(
            provider = ProviderType.HETZNER,
            cartId = "${plan.code}|${place.code}",
            plan = plan,
            place = place,
            currency = "EUR",
            withoutTax = price.net,
            withTax = price.gross,
            withTaxText = null,
            contracts = listOf(
                "Hetzner's terms and conditions" to
                    "https://www.hetzner.com/legal/terms-and-conditions",
            ),
            exact = false,
            note = "No contract. A switched-off server still counts until it is deleted.",
            hourly = true,
        )
    }

    /**
     * The key is checked before any network call. It is then registered through sshKey, and that
     * id is passed to create along with the first Debian image.
     */
    override fun buy(quote: Quote, publicKey: String?): Purchase {
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first: Hetzner puts it on the new server.")
        val c = client()
        val image = c.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Hetzner has no Debian to install")
        val keyId = c.sshKey(key)
        // The name suffix is the clock divided by 1000, modulo one million: 1,234,567,890,123
        // gives "zalvotix-567890".
        val id = c.create(
            name = "zalvotix-${p.now().toLong() / 1000 % 1_000_000}",
            type = quote.plan.code,
            location = quote.place.code,
            image = image.name,
            sshKeyId = keyId,
        )
        return Purchase(orderId = id, payUrl = null)
    }

    /** Nothing was ordered, so there is nothing to switch off. */
    override fun discardQuote(quote: Quote) {}

    override fun restart(id: String) {
        client().reboot(id)
    }

    override fun powerOn(id: String) {
        client().powerOn(id)
    }

    override fun powerOff(id: String) {
        client().powerOff(id)
    }

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        val c = client()
        if (!on) {
            // A failure turning rescue off is ignored.
            runCatching { c.disableRescue(id) }
            return
        }
        // Enabling rescue needs a non-blank key, which is registered through sshKey before its id
        // goes to enableRescue.
        val key = publicKey?.takeIf { it.isNotBlank() }
            ?: throw HostFailure(0, "Choose the SSH key first.")
        c.enableRescue(id, c.sshKey(key))
    }

    override fun reinstall(
        id: String,
        publicKey: String,
        step: (String) -> Unit,
        waitMs: Long,
        pollMs: Long,
    ) {
        val c = client()
        // Progress is reported through step in order: finding the image, asking for the rebuild,
        // then installing.
        step("Looking for Debian")
        val image = c.debianImages().firstOrNull()
            ?: throw HostFailure(0, "Hetzner has no Debian to install")
        step("Asking Hetzner to reinstall")
        val action = c.rebuild(id, image.name)
        step("Hetzner is installing ${image.name}")
        c.wait(action, waitMs, pollMs)
        // Wait until the server is running again and has an address.
        var waited = 0L
        // waitMs applies again here, separately from c.wait, and this check uses the raw status
        // "running". Each turn counts pollMs, but at least 1, so a zero poll still ends. With
        // waitMs 10000 and pollMs 2000, the server is checked at most six times before
        // HostFailure.
        while (waited <= waitMs) {
            val now = c.server(id)
            if (now.status == "running" && !now.ip.isNullOrBlank()) return
            p.sleep(pollMs)
            waited += pollMs.coerceAtLeast(1)
        }
        throw HostFailure(
            0,
            "The reinstall is taking longer than expected. Check the server at Hetzner.",
        )
    }

    /**
     * An unknown status such as "some_state" becomes "Some state": underscores turn into spaces
     * and the first character is uppercased.
     */
    companion object {
        /**
         * Hetzner's state names, in the words the screen shows. Unknown ones are
         * capitalised rather than dropped.
         */
        fun stateWords(s: String): String = when (s) {
            "running" -> "Running"
            "off" -> "Switched off"
            "starting" -> "Starting"
            "stopping" -> "Stopping"
            "rebuilding" -> "Reinstalling"
            "migrating" -> "Moving"
            "deleting" -> "Being deleted"
            "initializing" -> "Setting up"
            else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
