/*
 * Sells domains through the OVH order cart, behind the DomainShop interface. Each operation asks
 * the supplied factory for an OvhApi and raises DnsException when there is none. Replies go
 * through need, which turns failures into readable messages that keep the HTTP code. search prices
 * a name in a throwaway basket; quote saves an owner contact, then builds a new basket holding a
 * one-year domain item and previews its total; buy checks out that same basket by the id stored in
 * the quote. privacyLine and privacy deal with hiding the owner in whois once the domain is
 * bought.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.ovh.CheckoutResult
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.flag
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text

/**
 * Buying a domain through OVH's own cart.
 *
 * Quoting builds a real basket and prices it, and buying checks out that same
 * basket. Baskets made only for searching are thrown away.
 */
class OvhDomainShop(private val api: () -> OvhApi?) : DomainShop {

    /**
     * The factory is read again on every call, so a provider disconnected between steps is caught
     * at the next call.
     */
    private fun connectedApi(): OvhApi =
        api() ?: throw DnsException("OVH is not connected.")

    /**
     * An ok reply is returned as it is. Otherwise 401 and 403 get fixed reconnect advice, and any
     * other code gets the caller's label plus OVH's message, or just the code when there is no
     * message. For example, a 404 with no message under "OVH would not search" becomes "OVH would
     * not search: OVH answered 404". The code travels on the exception.
     */
    private fun need(r: OvhApi.Reply, what: String): OvhApi.Reply {
        if (r.ok) return r
        throw DnsException(
            when (r.code) {
                401 -> "OVH no longer accepts the key. Reconnect it in Providers."
                403 -> "Your OVH key was made before domains were added. Open Providers, disconnect OVH and connect it again to allow buying domains."
                else -> "$what: ${r.message() ?: "OVH answered ${r.code}"}"
            },
            r.code,
        )
    }

    override fun owned(): Set<String> {
        // A reply that is not an array gives an empty set. Entries that are not strings are
        // dropped, and names are lowercased so membership checks ignore case.
        val list = need(connectedApi().call("GET", "/domain"), "OVH would not list your domains").json()
        return (list as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase() }.toSet()
    }

    /**
     * Labels are tried in the order given, and for each label the whole list is scanned before the
     * next label is tried. With "PRICE", "CREATE" and a list holding CREATE then PRICE, the PRICE
     * value wins. A matching entry with no numeric value returns null and does not fall through to
     * later labels.
     */
    private fun price(o: JsonObject?, vararg labels: String): Double? {
        val prices = o?.get("prices") as? JsonArray ?: return null
        for (want in labels) {
            for (p in prices) {
                val po = p as? JsonObject ?: continue
                val label = po["label"]?.jsonPrimitive?.contentOrNull
                if (label.equals(want, ignoreCase = true))
                    return (po["price"] as? JsonObject)?.get("value")?.jsonPrimitive?.doubleOrNull
            }
        }
        return null
    }

    /**
     * Only the first price entry is read, so its currency stands for all entries.
     */
    private fun currency(o: JsonObject?): String? {
        val prices = o?.get("prices") as? JsonArray ?: return null
        return ((prices.firstOrNull() as? JsonObject)?.get("price") as? JsonObject)
            ?.get("currencyCode")?.jsonPrimitive?.contentOrNull
    }

    /**
     * Asks what a name costs. This needs a basket on OVH's side, so the basket
     * is made and thrown away afterwards.
     */
    override fun search(subsidiary: String, domain: String): DomainOffer {
        val api = connectedApi()
        // The basket is made before the try, so the finally block only deletes a basket that
        // exists.
        val cartId = need(
            api.call("POST", "/order/cart", buildJsonObject { put("ovhSubsidiary", subsidiary) }),
            "OVH would not start a search",
        ).json().obj()?.str("cartId") ?: throw DnsException("OVH gave no basket.")
        try {
            val r = need(
                api.call("GET", "/order/cart/$cartId/domain", query = mapOf("domain" to domain)),
                "OVH would not search",
            ).json() as? JsonArray ?: JsonArray(emptyList())
            // The result must name this domain, ignoring case, and have the action create. A
            // missing action counts as create, so entries for other actions are skipped.
            val hit = r.filterIsInstance<JsonObject>().firstOrNull {
                it["domain"]?.jsonPrimitive?.contentOrNull.equals(domain, ignoreCase = true) &&
                    (it["action"]?.jsonPrimitive?.contentOrNull ?: "create") == "create"
            } ?: return DomainOffer(domain, false, null, null, currency = "EUR",
                reason = "OVH does not sell this name.")

            // A missing orderable flag counts as buyable, and the price check below then decides
            // the offer.
            val orderable = hit["orderable"]?.jsonPrimitive?.booleanOrNull ?: true
            val price = price(hit, "PRICE", "CREATE")
            val renewal = price(hit, "RENEW", "RENEWAL")
            // A taken name still reports any prices OVH gave.
            if (!orderable) return DomainOffer(domain, false, price, renewal,
                currency = currency(hit) ?: "EUR", reason = "That name is already taken.")
            if (price == null) return DomainOffer(domain, false, null, null, currency = "EUR",
                reason = "OVH gave no price for it, so it can't be bought here.")
            return DomainOffer(domain, true, price, renewal, currency(hit) ?: "EUR")
        } finally {
            // runCatching keeps a failed delete from replacing the returned offer or an exception
            // thrown inside the try.
            runCatching { api.deleteCart(cartId) }
        }
    }

    /** Puts the owner's details into OVH and returns the contact's path. */
    private fun contact(owner: OwnerDetails): String {
        val r = need(
            connectedApi().call("POST", "/me/contact", buildJsonObject {
                put("firstName", owner.firstName.trim())
                put("lastName", owner.lastName.trim())
                put("email", owner.email.trim())
                put("phone", owner.phone.trim())
                // A blank organisation decides both the legal form and whether organisationName is
                // sent at all.
                put("legalForm", if (owner.organisation.isBlank()) "individual" else "corporation")
                if (owner.organisation.isNotBlank()) put("organisationName", owner.organisation.trim())
                putJsonObject("address") {
                    put("line1", owner.line1.trim())
                    put("city", owner.city.trim())
                    put("zip", owner.zip.trim())
                    put("country", owner.country.trim().uppercase())
                }
                put("language", "en_GB")
            }),
            "OVH would not save the owner details",
        )
        val id = r.json().obj()?.get("id").text() ?: throw DnsException("OVH gave no contact.")
        // This path is what later goes into the basket as the OWNER_CONTACT value.
        return "/me/contact/$id"
    }

    override fun quote(
        subsidiary: String,
        domain: String,
        owner: OwnerDetails,
    ): DomainQuote {
        val api = connectedApi()
        // search is used only for the renewal price. If it fails, renewal is null and the quote
        // still goes ahead. It makes and deletes its own separate basket.
        val offer = runCatching { search(subsidiary, domain) }.getOrNull()
        // The contact is saved before the basket exists, so a failure here leaves no basket
        // behind. A contact that was saved stays saved if later steps fail.
        val contactRef = contact(owner)
        val cartId = need(
            api.call("POST", "/order/cart", buildJsonObject { put("ovhSubsidiary", subsidiary) }),
            "OVH would not start an order",
        ).json().obj()?.str("cartId") ?: throw DnsException("OVH gave no basket.")
        try {
            // The steps run in this order: assign the basket to the account, add the domain, set
            // the owner, then preview. The preview needs the owner item in place.
            need(api.call("POST", "/order/cart/$cartId/assign"), "OVH would not attach the order to your account")
            val item = need(
                api.call("POST", "/order/cart/$cartId/domain", buildJsonObject {
                    put("domain", domain)
                    put("duration", "P1Y")
                }),
                "OVH would not add that domain",
            ).json().obj()?.str("itemId") ?: throw DnsException("OVH gave no item.")
            need(
                api.call("POST", "/order/cart/$cartId/item/$item/configuration", buildJsonObject {
                    put("label", "OWNER_CONTACT")
                    put("value", contactRef)
                }),
                "OVH would not accept the owner details",
            )
            val pre = api.previewCheckout(cartId)
            // withTax falls back to withoutTax and then to 0.0, so a preview with no totals quotes
            // zero.
            return DomainQuote(
                cartId = cartId, domain = domain, currency = pre.currency ?: "EUR",
                withoutTax = pre.withoutTax ?: 0.0, withTax = pre.withTax ?: pre.withoutTax ?: 0.0,
                renewal = offer?.renewal, contracts = pre.contracts,
            )
        } catch (e: Exception) {
            // Drop the basket so a failed quote leaves nothing behind.
            api.deleteCart(cartId)
            // A DnsException from need is passed on unchanged, keeping its code. Any other
            // exception is wrapped with its message.
            throw if (e is DnsException) e
            else DnsException("OVH would not price that: ${e.message}")
        }
    }

    override fun discard(q: DomainQuote) {
        // When OVH is not connected, nothing is deleted and no error is raised.
        api()?.deleteCart(q.cartId)
    }

    /**
     * Only Ovh.Failure is translated. A code of zero or less is shown as "no answer".
     */
    override fun buy(q: DomainQuote): CheckoutResult = try {
        connectedApi().checkout(q.cartId)
    } catch (e: Ovh.Failure) {
        throw DnsException(
            "OVH did not take the order (${if (e.code > 0) e.code else "no answer"}).",
            e.code,
        )
    }

    // Endings whose registry does not allow hiding the owner.
    private val NO_OWO = setOf("us")

    /**
     * Only the text after the last dot is checked. For example, "shop.us" gets the public warning
     * and "shop.fr" gets the private line.
     */
    override fun privacyLine(domain: String): String =
        if (domain.substringAfterLast('.').lowercase() in NO_OWO)
            "This ending cannot hide your name and address: its registry makes them public."
        else "Your name and address stay private (free)."

    override fun privacy(domain: String): String {
        val api = connectedApi()
        // This method never throws on a failed reply; each failure becomes a message for the user.
        val info = api.call("GET", "/domain/$domain")
        if (!info.ok) return "The domain is not in your account yet, so privacy could not be switched on. Do it from the domain's page once it appears."
        // Not every ending supports whois hiding.
        if (info.json().obj()?.get("owoSupported").flag() != true)
            return "OVH does not offer whois hiding for this ending (many hide the owner by default)."

        val r = api.call("POST", "/domain/$domain/owo", buildJsonObject {
            // All five listed fields are hidden in a single request.
            putJsonArray("fields") { listOf("address", "email", "phone", "name", "organisation").forEach { add(it) } }
        })
        // When OVH sends no message, the failure text shows the status code instead.
        return if (r.ok) "Your details are hidden in the public whois."
        else "OVH would not switch whois hiding on: ${r.message() ?: r.code}."
    }
}
