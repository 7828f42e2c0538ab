package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * When a domain was bought in this run and the purchase is done, records the
 * domain and its DNS company in the installer's choice. If the domain is
 * already connected the domain step is done; else the installer moves on to
 * connecting it.
 */
private class WantDomainCheck(
    val buy: DomainBuy,
    val installer: Installer,
    val controller: Controller,
) {
    fun check() {
        val offer = buy.offer ?: return
        if (installer.buying && buy.phase == ApplyPhase.DONE) {
            // Cleared first so a later check does not record the same purchase again.
            installer.buying = false
            val seller = buy.company
            // DNS company: the one picked while buying, else the first recommended, else the
            // seller.
            val dns = installer.buyDns
                ?: dnsCompanies().firstOrNull { it.dnsRecommended }?.id
                ?: seller
            installer.choice.domain = offer.domain
            installer.choice.dns = dns
            installer.choice.move = dns != seller
            // Connected when the seller also runs the DNS, or when the DNS
            // company is one of the hosts already linked.
            val attached = dns == seller ||
                controller.domains.hostIds().map { ProviderCatalogue.baseId(it) }.contains(dns)
            if (attached) installer.domainDone() else installer.go("domainconnect")
        }
    }
}
