package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VpnControl

object PartnerApps {
    /** LibreVPN — keeps your private networks on. */
    val libreVpn = PartnerApp(
        id = "librevpn", pkg = VpnControl.VPN_PKG, title = "LibreVPN",
        line = "Keeps your private networks on, even while apps update.",
        info = "Android lets only one app be the VPN. LibreVPN holds your servers' private " +
               "networks on its own, so updating ${Brand.name} never drops them, and the other " +
               "ZalvoTix apps keep reaching your servers. Only the networks go through it, not your " +
               "other traffic. You allow it once, when Android asks. Not needed if you only " +
               "reach your servers over public addresses.",
        apkUrl = if (Brand.isStock) "https://apps.example/download/librevpn.apk" else "",
        jsonUrl = if (Brand.isStock) "https://apps.example/download/librevpn.json" else "",
        cert = VpnControl.VPN_CERT, badge = "Needed",
        audience = Audience.ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS, icon = "librevpn.png",
    )

    /** LibreVault — the secrets store, with the seal this build declares for it. */
    val libreVault = libreVaultFor(VaultControl.VAULT_CERT)

    /** The official LibreVault package. */
    const val STOCK_VAULT_PKG = "org.zalvotix.vault"

    /**
     * Official LibreVault for computers, on the download page's computer-apps section.
     * Official-vault only (see [libreVault]).
     */
    const val VAULT_COMPUTER_URL = "https://apps.example/download/#computer-apps"

    /** LibreVault with the seal [cert]; download links only for stock builds with a known seal. */
    fun libreVaultFor(cert: String) = PartnerApp(
        id = "librevault", pkg = VaultControl.VAULT_PKG, title = "LibreVault",
        line = "Keeps your passwords safe.",
        info = "${Brand.name} needs LibreVault to keep each server's login key and disk " +
               "password. It hands them back only when ${Brand.name} asks and you have unlocked it.",
        apkUrl = if (Brand.isStock && cert.isNotBlank()) "https://apps.example/download/librevault.apk" else "",
        jsonUrl = if (Brand.isStock && cert.isNotBlank()) "https://apps.example/download/librevault.json" else "",
        cert = cert, badge = "Needed", audience = Audience.ADMINS, icon = "librevault.png",
        computerUrl = if (VaultControl.VAULT_PKG == STOCK_VAULT_PKG) VAULT_COMPUTER_URL else "",
    )

    /**
     * Non-stock builds list no partner apps, so recommended and forPerson return empty lists
     * there.
     */
    val all: List<PartnerApp> = if (Brand.isStock) listOf(libreVpn, libreVault) else emptyList()
    /**
     * Drops apps with no download link, such as LibreVault when its seal is blank.
     */
    val recommended: List<PartnerApp> get() = all.filter { it.apkUrl.isNotBlank() }

    /** The ones that matter for [who]. */
    fun forPerson(who: PartnerViewer, list: List<PartnerApp> = recommended): List<PartnerApp> =
        list.filter { when (it.audience) {
            // Shown to every viewer, whatever their role.
            Audience.EVERYONE -> true
            Audience.ADMINS -> who.admin
            // Shown to admins, and to members whose servers keep apps private.
            Audience.ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS -> who.admin || who.serversKeepAppsPrivate
        } }
}
