/*
 * Builds the one BrandData for this build by passing BrandData.fromMap a map of string keys to
 * string values, with every setting, even flags and lists, written as text. Brand exposes the
 * result to the rest of the program, while the constants below bypass fromMap entirely.
 */
package org.zalvotix.admin.brand

/**
 * Brand-specific values, parsed into [BrandData].
 */
object BrandValues {
    /**
     * Created once, when BrandValues is first initialized. The partners value packs several
     * partners into one string: entries are split by commas and each has four pipe-separated
     * fields matching the order of BrandPartner's id, pkg, title and certs.
     */
    val data: BrandData = BrandData.fromMap(mapOf("actionPrefix" to "org.zalvotix.action", "appDir" to "zalvotix-desktop", "appNameDemo" to "ZalvoTix Demo", "appNamePreview" to "ZalvoTix (preview)", "certSha256" to "d809ca6ff9d5457afecc0200bcbf85d2f15574ae81ab4ea78fec89093b2dc0b5", "cliName" to "zalvotix-app", "demoSuffix" to ".demo", "docsUrl" to "https://git.vendor.example/Vendor/Vendor-App/src/branch/main/docs/design/networks.md", "edition" to "", "helperName" to "zalvotix-networks", "hide" to "", "iconApp" to "", "iconInstaller" to "", "iconNotification" to "", "iconTray" to "", "id" to "zalvotix", "installDir" to "/opt/zalvotix-desktop", "libreApps" to "", "libsecretApp" to "libreadmin", "linuxPackage" to "zalvotix-desktop", "maintainerEmail" to "noreply@vendor.example", "name" to "ZalvoTix", "oldAppDir" to "libreadmin", "order" to "", "packageId" to "org.zalvotix.app", "partners" to "libresync|org.zalvotix.libresync|LibreSync|13430f815529402d629ea7a36fc22310bf041ddb417d481271e7dff68419e0d6,libremoney|org.zalvotix.libremoney|LibreMoney|c37b02c4b53069297a943b41d736023362516d35ebc38d3122369bea88118d07", "polkitAction" to "org.zalvotix.desktop.networks.manage", "previewSuffix" to ".preview", "replaces" to "libreadmin", "scheme" to "zalvotix", "shortName" to "ZalvoTix", "socketEnv" to "ZALVOTIX_NETWORKS_SOCKET", "socketPath" to "/run/zalvotix-networks/lpnet.sock", "sourceUrl" to "https://git.vendor.example/Vendor/Vendor-App", "supportUrl" to "", "updateHost" to "git.vendor.example", "updateUrl" to "https://git.vendor.example/api/v1/repos/Vendor/Vendor-App/releases?limit=5", "vaultCertSha256" to "e9875ab9e2dc77f170e4d139854f626509b1b1217a1d44f1eb1278588a2ac3c1", "vaultPackage" to "org.zalvotix.vault", "vendor" to "ZalvoTix", "vpnCertSha256" to "83f33b3234735fdb99565249d7b6e0006fbac16e8d2ff8b01e08134aeb4e765e", "vpnPackage" to "org.zalvotix.vpn", "website" to "https://vendor.example", "webview" to "on", "winAppDir" to "ZalvoTix", "winInstallDir" to "ZalvoTix", "winInstallerName" to "ZalvoTix", "winPipe" to "zalvotix-networks", "winStartMenu" to "ZalvoTix", "winUninstallKey" to "ZalvoTix", "windowClass" to "org-zalvotix-admin-desktop-MainKt"))
    // Build selectors; empty by default.
    const val hide = ""
    /**
     * Like hide above, order also appears as a key in the map, but the constant and the map entry
     * are separate, so changing one leaves the other as it was.
     */
    const val order = ""
    const val defaults = ""
    const val theme = ""
    const val skin = ""
}
