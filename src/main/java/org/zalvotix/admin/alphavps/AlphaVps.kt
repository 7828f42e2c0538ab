package org.zalvotix.admin.alphavps

// provider constants + security helpers for the AlphaVPS floor.

object AlphaVps {
    // provider name
    const val NAME = "AlphaVPS"

    // HOST is the navigation boundary, BASE the inside of it.
    const val HOST = "alphavps.com"
    /**
     * The trailing slash lets the URL helpers append paths directly.
     */
    const val BASE = "https://$HOST/clients/"

    // client-area dashboard
    const val START = "https://$HOST/clients/clientarea.php"

    // login page
    const val LOGIN = "https://$HOST/clients/login"

    // terms page
    const val TERMS_URL = "https://$HOST/clients/terms"

    // services list filtered by service type
    const val SERVICES = "clientarea.php?action=products&serviceType=vps"

    // store group slugs
    val GROUPS =
        listOf(
            "cheap-cloud-vps",
            "performance-cloud-vps",
            "ryzen-vps",
            "hdd-kvm-storage-virtual-servers",
        )

    // wanted operating system
    const val OS_WANTED = "Debian 12"

    // allowed vm action values
    val ACTIONS = setOf("detailsVM", "rescueModeEnable", "rescueModeDisable")

    // https only, and the host must be the trusted host or a subdomain
    // of it; the host is matched case-insensitively.
    fun trustedHost(url: String?): Boolean {
        // A null or non-https URL is rejected before parsing, and the scheme check is
        // case-sensitive.
        if (url == null || !url.startsWith("https://")) return false
        val host =
            url.substringAfter("://")
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('@')
                .substringBefore(':')
                .lowercase()
        // The leading dot keeps a longer name that merely ends in the host text from matching.
        return host == HOST || host.endsWith(".$HOST")
    }

    // a store group's page
    fun storeUrl(group: String): String = "$BASE" + "store/$group"

    // a plan's store page, surrounding slashes trimmed from the path
    fun planUrl(planPath: String): String = "$BASE" + "store/${planPath.trim('/')}"

    // a service detail page
    fun serviceUrl(id: String): String = "$BASE" + "clientarea.php?action=productdetails&id=$id"

    // the read-only navigation allowlist: store pages except checkout,
    // emptying the cart, the filtered services lists and service detail
    // pages.
    fun getAllowed(path: String): Boolean {
        // Both "/clients/…" paths and full BASE URLs reduce to the same relative form, e.g.
        // "store/ryzen-vps".
        val p = path.removePrefix("/clients/").removePrefix(BASE)
        // The id pattern must match the whole string, so any extra parameters are refused.
        return (p.startsWith("store/") && !p.contains("checkout")) ||
            p == "cart.php?a=empty" ||
            p.startsWith("clientarea.php?action=products&serviceType=") ||
            Regex("""clientarea\.php\?action=productdetails&id=\d{1,12}""").matches(p)
    }

    // status slugs to readable words; unknown slugs get their first
    // letter capitalised
    fun stateWords(s: String): String =
        when (s.lowercase()) {
            "online", "active", "running" -> "Running"
            "offline", "stopped", "shutoff" -> "Switched off"
            "rebooting" -> "Restarting"
            "" -> "Unknown"
            else -> s.replaceFirstChar { it.uppercase() }
        }
}
