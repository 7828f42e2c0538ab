package org.zalvotix.admin.platform

interface ServerSecrets {

    /** Whether this session has a working secret store (see [SecretsStatus]). */
    val status: SecretsStatus

    /**
     * Null when nothing is stored for this pair. Callers that must tell that apart from a store
     * that cannot answer use [isAbsent].
     */
    operator fun get(kind: SecretKind, id: String): String?

    fun save(kind: SecretKind, id: String, value: String): Boolean

    fun remove(kind: SecretKind, id: String)

    /** Write the company key for [id]; the default is [save]'s company-key write. */
    fun saveForAllDevices(id: String, value: String): Boolean {
        return save(SecretKind.COMPANY_KEY, id, value)
    }

    /**
     * False whenever [get] returns null. [isAbsent] also checks [status], so it never treats an
     * unavailable store as empty.
     */
    fun has(kind: SecretKind, id: String): Boolean = get(kind, id) != null

    /**
     * True only when the store is [SecretsStatus.AVAILABLE] and [get] finds nothing,
     * so an unavailable store never reads as "not stored".
     */
    fun isAbsent(kind: SecretKind, id: String): Boolean {
        return status == SecretsStatus.AVAILABLE && get(kind, id) == null
    }

    /** Save as a web login where the platform has one; the default saves nothing and returns false. */
    fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String): Boolean = false

    /** See the 5-argument overload. */
    fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String, totp: String): Boolean = false

    /** Create the first keyring from [password] and [code]; the default answers [FirstKeyring.NOT_HERE]. */
    fun firstKeyring(password: String, code: String): FirstKeyring = FirstKeyring.NOT_HERE
}
