package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * The vault as the screen talks to it. [site] is the address the page says it is.
 */
interface FillVault {
    /** What the vault holds for this page, classified so the screen can act on the difference. */
    fun logins(site: String): FillLookup

    /** The login of the vault item [id] for [site], or null when there is none. */
    fun credentials(site: String, id: String): VaultWebLogin?

    /** The current code of the vault item [id] for [site], or null when there is none. */
    fun code(site: String, id: String): String?
}
