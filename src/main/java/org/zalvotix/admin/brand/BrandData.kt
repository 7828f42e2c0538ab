package org.zalvotix.admin.brand

/**
 * The per-brand values a build or the runtime identity needs. Field names
 * mirror the brand.env keys; list-shaped keys are parsed into lists and sets.
 */
data class BrandData(
    val name: String,
    val shortName: String,
    /** The company behind the brand. */
    val vendor: String,
    val id: String,
    val packageId: String,
    val previewSuffix: String,
    val demoSuffix: String,
    val appNamePreview: String,
    val appNameDemo: String,
    val scheme: String,
    val actionPrefix: String,
    /** SHA-256 signing-cert pins. */
    val certSha256: Set<String>,
    val partners: List<BrandPartner>,
    /** The VPN service app package; "" = disabled. */
    val vpnPackage: String,
    /** SHA-256 signing-cert pins of the VPN app. */
    val vpnCertSha256: Set<String>,
    /** Public website. */
    val website: String,
    /** Support page. */
    val supportUrl: String,
    /** Source code location. */
    val sourceUrl: String,
    /** Update manifest URL; "" disables update notifications. */
    val updateUrl: String,
    /** Accepted update host. */
    val updateHost: String,
    val linuxPackage: String,
    val installDir: String,
    val cliName: String,
    val windowClass: String,
    /** Linux per-user data dir. */
    val appDir: String,
    /** The previous per-user data dir. */
    val oldAppDir: String,
    /** The libsecret application= attribute. */
    val libsecretApp: String,
    /** Packages this one replaces. */
    val replaces: List<String>,
    val helperName: String,
    /** The fixed server-mode proxy socket path. */
    val socketPath: String,
    /** The env var that may override the proxy socket path. */
    val socketEnv: String,
    val polkitAction: String,
    val winAppDir: String,
    val winInstallDir: String,
    val winStartMenu: String,
    val winUninstallKey: String,
    val winInstallerName: String,
    /** The Windows instance-probe named pipe. */
    val winPipe: String,
    /** The password-vault app's signing-cert pins. */
    val vaultCertSha256: Set<String> = emptySet(),
    /** The vault build's own application id - where [vaultCertSha256] applies. */
    val vaultPackage: String = "",
    /** Whether this brand's app uses the webview; "off" in brand.env disables it. */
    val webview: Boolean = true
) {
    /** True for the stock package; [scope] then keeps local names unchanged. */
    val isStock: Boolean get() = packageId == STOCK_PACKAGE

    /** The store/defaults scope for a local artifact name. Stock keeps the
     * plain name; other brands prefix it with their id. */
    fun scope(local: String): String = if (isStock) local else "${id}_$local"

    /**
     * The local intent action for one of our own features, prefixed with
     * [actionPrefix].
     */
    fun action(name: String): String = "$actionPrefix.$name"

    /**
     * An action namespaced to the app id.
     */
    fun appAction(name: String): String = "${packageId}.$name"

    /** Stock keeps the shared action; every other app id gets its own
     * package-scoped action. */
    fun networksAppAction(): String =
        if (isStock) "org.zalvotix.networks.APP"
        else "${packageId}.networks.APP"

    /** This brand's own server-link prefix. */
    val linkStart: String get() = "$scheme://"

    /** Server-link prefixes accepted: the brand's own and the canonical one,
     * without duplicates. Order matters: [linkRest] strips the first
     * matching prefix. */
    val acceptedLinkStarts: List<String> get() = listOf(linkStart, SERVER_LINK_START).distinct()

    /** The server-link payload behind any prefix we accept (see
     * [acceptedLinkStarts], case-insensitive), or null. */
    fun linkRest(raw: String): String? =
        acceptedLinkStarts.firstOrNull { raw.startsWith(it, ignoreCase = true) }?.let { raw.substring(it.length) }

    /** Update notifications are on unless [updateUrl] is blank. */
    val updatesOn: Boolean get() = updateUrl.isNotBlank()

    /** All partner package names plus the VPN app's, if any. */
    val partnerPackages: Set<String>
        get() = (partners.map { it.pkg } + listOfNotNull(vpnPackage.takeIf { it.isNotBlank() })).toSet()

    /** The VPN app's control ContentProvider authority (derived). */
    val vpnAuthority: String get() = "$vpnPackage.control"

    /** The VPN app's allow action (derived). */
    val vpnAllowAction: String get() = "$vpnPackage.ALLOW"

    /**
     * Blank means no VPN app, the same test partnerPackages uses. vpnAuthority and vpnAllowAction
     * are derived from vpnPackage whether or not it is set.
     */
    val hasVpnApp: Boolean get() = vpnPackage.isNotBlank()

    companion object {
        // isStock compares packageId with this exact string. A brand with this package keeps
        // unprefixed scope names and the shared networks action.
        const val STOCK_PACKAGE = "org.zalvotix.app"
        /** The canonical server-link prefix, always accepted. */
        const val SERVER_LINK_START = "zalvotix://"
        /**
         * Build from a brand.env map. Throws if a required key is missing;
         * the vault and webview keys are optional.
         */
        fun fromMap(m: Map<String, String>): BrandData {
            // Only an absent key throws (IllegalStateException). A present but empty value passes
            // through as "", which is how vpnPackage and updateUrl express "disabled".
            fun v(k: String): String = m[k] ?: error("brand value '$k' is missing")
            // Pins may be separated by ';' or spaces. Blank pieces are dropped and duplicates
            // collapse, so an empty value yields an empty set rather than a set holding "".
            fun certs(k: String): Set<String> =
                v(k).split(';', ' ').filter { it.isNotBlank() }.toSet()
            // Every key read through v() must exist in the map even when empty. Only
            // vaultCertSha256, vaultPackage and webview may be absent. webview stays true unless
            // the value is exactly "off" (case-sensitive), so "OFF" or "no" leave it on.
            return BrandData(
                name = v("name"),
                shortName = v("shortName"),
                vendor = v("vendor"),
                id = v("id"),
                packageId = v("packageId"),
                previewSuffix = v("previewSuffix"),
                demoSuffix = v("demoSuffix"),
                appNamePreview = v("appNamePreview"),
                appNameDemo = v("appNameDemo"),
                scheme = v("scheme"),
                actionPrefix = v("actionPrefix"),
                certSha256 = certs("certSha256"),
                partners = v("partners").split(',').filter { it.isNotBlank() }.map { part ->
                    val f = part.split('|')
                    // Each comma-separated partner entry is "a|b|c" with an optional fourth field
                    // of ';'-separated values, so "a|b|c" gives an empty set. An entry with fewer
                    // than three '|' fields throws IndexOutOfBoundsException, and empty entries
                    // (e.g. from a trailing comma) are dropped first.
                    BrandPartner(f[0], f[1], f[2], f.getOrElse(3) { "" }.split(';').filter { it.isNotBlank() }.toSet())
                },
                vpnPackage = v("vpnPackage"),
                vpnCertSha256 = certs("vpnCertSha256"),
                website = v("website"),
                supportUrl = v("supportUrl"),
                sourceUrl = v("sourceUrl"),
                updateUrl = v("updateUrl"),
                updateHost = v("updateHost"),
                linuxPackage = v("linuxPackage"),
                installDir = v("installDir"),
                cliName = v("cliName"),
                windowClass = v("windowClass"),
                appDir = v("appDir"),
                oldAppDir = v("oldAppDir"),
                libsecretApp = v("libsecretApp"),
                replaces = v("replaces").split(',', ' ').filter { it.isNotBlank() },
                helperName = v("helperName"),
                socketPath = v("socketPath"),
                socketEnv = v("socketEnv"),
                polkitAction = v("polkitAction"),
                winAppDir = v("winAppDir"),
                winInstallDir = v("winInstallDir"),
                winStartMenu = v("winStartMenu"),
                winUninstallKey = v("winUninstallKey"),
                winInstallerName = v("winInstallerName"),
                winPipe = v("winPipe"),
                vaultCertSha256 = m["vaultCertSha256"]
                    ?.split(';', ' ')?.filter { it.isNotBlank() }?.toSet() ?: emptySet(),
                vaultPackage = m["vaultPackage"] ?: "",
                webview = m["webview"] != "off"
            )
        }
    }
}
