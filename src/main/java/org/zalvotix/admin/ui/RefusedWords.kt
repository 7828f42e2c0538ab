package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The words for telling someone a provider has refused a linked connection,
 * and what to do about it.
 */
object RefusedWords {

    /** The heading naming the company that refused the connection. */
    fun title(r: Refusal): String = "${r.company} is linked, but it refused this connection"

    /** A short line on why it was refused. */
    fun line(r: Refusal, ip: String?): String {
        // The catalogue name for the base provider is preferred, falling back to the company named
        // in the refusal when the catalogue has no entry.
        val company = ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))?.name ?: r.company
        // Address refusals get their own wording instead of the provider's message.
        if (r.ipOff) {
            val from = ip?.let { "This connection is $it." }
                ?: "This connection's address isn't known yet."
            return "$company only accepts the addresses you allowed. $from"
        }
        return r.message
    }

    /** The longer explanation, with what to do next. */
    fun info(r: Refusal, ip: String?): String {
        val company = ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))?.name ?: r.company
        if (r.ipOff) {
            // When the address is unknown this is empty, so the sentence reads "connection's
            // address is not on it".
            val addr = ip?.let { " ($it)" }.orEmpty()
            return "$company keeps a list of the addresses allowed to use its API, and this " +
                "connection's address$addr is not on it. This happens when the phone or " +
                "computer is on another network than before (mobile data, a VPN). " +
                "Add the address under Whitelisted IPs on $company's API page, then " +
                "check again. Your link and key are still saved."
        }
        // Any other refusal passes the provider's own message through, followed by what to try.
        return "${r.message} Your link is still saved. Check again, or try on the " +
            "network you linked from."
    }

    /** The first link among the provider's connect steps, if there is one. */
    fun settingsUrl(r: Refusal): String? =
        ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))
            ?.steps?.firstNotNullOfOrNull { it.url }

    /** Shown once the address has been copied. */
    const val COPIED = "Your address is copied — paste it under Whitelisted IPs"
}
