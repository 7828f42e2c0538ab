package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * The wire vocabulary of the vault app's own control channel, a ContentProvider reached at [AUTHORITY].
 */
object VaultControl {
    /**
     * Read from Brand on every access, so each name derived below follows it. Blank means no
     * vault, and each derived name then comes back empty rather than as a bare suffix such as
     * ".control".
     */
    val VAULT_PKG: String get() = Brand.data.vaultPackage
    val LP_PKG: String get() = Brand.packageId
    /** The provider. Derived from [VAULT_PKG]; empty when no vault package is set. */
    val AUTHORITY: String get() = if (VAULT_PKG.isBlank()) "" else "$VAULT_PKG.control"
    /**
     * Empty when no vault package is set, like AUTHORITY, so an empty action means there is no
     * vault to ask.
     */
    val ACTION_UNLOCK: String get() = if (VAULT_PKG.isBlank()) "" else "$VAULT_PKG.UNLOCK"
    val ACTION_ALLOW_APP: String get() = if (VAULT_PKG.isBlank()) "" else "$VAULT_PKG.ALLOW_APP"

    /** The pin of this build's signing certificate: the first one it declares, or empty. */
    val LP_CERT: String get() = Brand.certSha256.firstOrNull() ?: ""

    /** The pin the vault app is verified by: the first signing certificate declared for it, or empty. */
    val VAULT_CERT: String get() = Brand.data.vaultCertSha256.firstOrNull() ?: ""

    /** Protocol version. */
    const val VERSION = 1
    /** The token key. */
    const val KEY_TOKEN = "token"

    // methods
    const val M_HELLO = "hello"
    const val M_SERVERS = "servers"
    const val M_DISK = "disk"
    const val M_ROOT = "root"
    const val M_KEY = "key"
    const val M_ACCOUNT = "account"
    const val M_SAVE = "save"
    const val M_HAS = "has"
    const val M_FORGET = "forget"
    /** The web login methods, also gathered in [WEB_METHODS]. */
    const val M_WEBLOGIN = "weblogin"
    const val M_WEBFILL = "webfill"
    const val M_WEBCODE = "webcode"
    /**
     * Built once when the object loads, so a new web method must be added here as well as declared
     * above.
     */
    val WEB_METHODS = setOf(M_WEBLOGIN, M_WEBFILL, M_WEBCODE)
    const val M_FIRSTKEYRING = "firstkeyring"
    const val K_PASSWORD = "password"
    const val K_CODE = "code"
    const val E_HAS_KEYRING = "has-keyring"
    const val KEY_JSON = "json"
    // rejections
    const val E_REFUSED = "refused"
    const val E_LOCKED = "locked"
    const val E_NO_VAULT = "no-vault"
    const val E_ASK = "ask"
    const val E_UNKNOWN = "unknown"
    const val E_NOT_READY = "not-ready"
    const val E_NOT_ALLOWED = "not-allowed"

    const val ALLOW_WAITING = "waiting"
    const val ALLOW_DECLINED = "declined"
    // response keys, also a change's `kind`
    const val K_DISK = "disk"
    const val K_ROOT = "root"
    const val K_KEY = "key"
    const val K_COMPANY = "company"
    const val K_LOGIN = "login"
    const val K_TOTP = "totp"

    /** The change-history method. */
    const val M_CHANGES = "changes"

    // A change's `by`: who made it.
    const val BY_APP = "app"
    const val BY_TOOL = "tool"
    const val BY_ELSEWHERE = "elsewhere"
    const val TOTP_CLEAR = "clear"
}
