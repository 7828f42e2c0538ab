package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderCatalogue

/** Tracks which companies the user has confirmed as having two-step on.
 *  A company counts as "on" only because the user ticks it. */
class TwoStepHub(private val c: Controller) {

    /**
     * Ids here are base ids, since companiesToCheck maps connected ids through baseId.
     */
    fun companyOn(id: String): Boolean = c.settings.companyTwoStep.contains(id)

    /** Marks a company's two-step as on or off in the settings. */
    fun tickCompany(id: String, on: Boolean) {
        val cur = c.settings.companyTwoStep
        // distinct() keeps a repeated tick from storing the id twice; minus drops only one
        // occurrence.
        c.updateSettings(c.settings.copy(companyTwoStep =
            if (on) (cur + id).distinct() else cur - id))
    }

    /** The connected companies that still need ticking. */
    fun companiesToCheck(): List<String> =
        c.providers.connectedIds
            .map { ProviderCatalogue.baseId(it) }
            .distinct()
            .filter { !companyOn(it) }

    /**
     * The three hetzner ids share one account profile page.
     */
    companion object {
        /** Our own list of company two-step pages. A company without an
         *  entry falls back to its own sign-up link. */
        val PAGES: Map<String, String> = mapOf(
            "ovh" to "https://www.ovh.com/manager/#/dedicated/useraccount/security",
            "hetzner-cloud" to "https://accounts.hetzner.com/account/profile",
            "hetzner-dns" to "https://accounts.hetzner.com/account/profile",
            "hetzner-storage" to "https://accounts.hetzner.com/account/profile",
            "namecheap" to "https://ap.www.namecheap.com/profile/security",
            "digitalocean" to "https://cloud.digitalocean.com/account/security",
            "contabo" to "https://my.contabo.com/account/security",
            "porkbun" to "https://porkbun.com/account/security",
            "backblaze-b2" to "https://secure.backblaze.com/account_settings.htm",
            "upcloud" to "https://hub.upcloud.com/account/security",
            "mullvad" to "https://mullvad.net/en/account",
            "desec" to "https://desec.io/account",
            "njalla" to "https://njal.la/settings/",
        )

        /**
         * Our own page wins over the catalogue sign-up link; null when the id is in neither.
         */
        fun pageFor(id: String): String? =
            PAGES[id] ?: ProviderCatalogue.byId(id)?.signUpUrl
    }
}
