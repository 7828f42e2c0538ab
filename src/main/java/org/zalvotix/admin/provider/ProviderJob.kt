package org.zalvotix.admin.provider

/**
 * What a hosting company can sell.
 *
 * One company can sell several.
 */
enum class ProviderJob(val title: String, val blurb: String) {
    /**
     * The only job where a preview provider counts as built in builtFor, even with previews off.
     */
    SERVERS("Servers", "Rent the machine ZalvoTix runs on"),
    DNS("DNS", "Answers \"where is my domain?\" for the whole internet"),
    DOMAINS("Domains", "Registers and renews your domain names"),
    STORAGE("Storage", "A place for backups at a different company"),
    VPN("VPN", "Hides your traffic from your internet provider"),
}
