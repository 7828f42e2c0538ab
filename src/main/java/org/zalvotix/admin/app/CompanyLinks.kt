/*
 * Answers three fixed-table lookups by company id: the console address, whether the account can be
 * linked, and whether opening the company leads to a console with a button. An unknown id gives
 * null or false.
 */
package org.zalvotix.admin.app

/**
 * Which companies can be linked, and where each company's console lives.
 */
object CompanyLinks {

    /** id -> console URL. */
    private val panels: Map<String, String> = mapOf(
        "ovh" to "https://manager.eu.ovhcloud.com/",
        "contabo" to "https://my.contabo.com/",
        "hetzner-cloud" to "https://console.hetzner.cloud/",
        "upcloud" to "https://hub.upcloud.com/",
        "njalla" to "https://njal.la/servers/",
        "alphavps" to "https://alphavps.com/clients/clientarea.php",
        "digitalocean" to "https://cloud.digitalocean.com/",
        "scaleway" to "https://console.scaleway.com/",
        "vultr" to "https://my.vultr.com/",
        "linode" to "https://cloud.linode.com/",
        "aws" to "https://console.aws.amazon.com/",
        "google" to "https://console.cloud.google.com/",
    )

    /** Companies whose accounts can be linked. */
    private val linkable: Set<String> = setOf(
        "ovh",
        "contabo",
        "hetzner-cloud",
        "upcloud",
        "njalla",
    )

    /**
     * Null for an unknown id; every linkable id has an address, but some ids with an address are
     * neither linkable nor console ones.
     */
    fun panel(id: String): String? = panels[id]

    /** Whether this company's account can be linked. */
    fun canLink(id: String): Boolean = id in linkable

    /** Does opening this company take this operator somewhere with a button in it? */
    fun hasConsole(id: String): Boolean = id in setOf(
        "ovh", "contabo", "hetzner-cloud", "upcloud",
        "digitalocean", "vultr", "linode", "scaleway",
    )
}
