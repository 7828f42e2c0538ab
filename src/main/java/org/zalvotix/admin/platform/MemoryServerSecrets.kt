package org.zalvotix.admin.platform

/**
 * In-memory vault. Every read and write is gated by [status]; web logins, TOTP seeds
 * and first-keyring calls are kept in public collections for inspection.
 */
class MemoryServerSecrets(override var status: SecretsStatus = SecretsStatus.AVAILABLE) : ServerSecrets {
    private val map = HashMap<String, String>()
    /** Web logins stored by saveWebLogin: item id → [name, site, user, password]. */
    val webLogins = LinkedHashMap<String, List<String>>()
    /** Web TOTP seeds stored by saveWebLogin: item id -> seed. */
    val webTotps = LinkedHashMap<String, String>()
    /** Arguments of each firstKeyring call: (password, code). */
    val firstKeyrings = ArrayList<Pair<String, String>>()
    var firstAnswer = FirstKeyring.DONE

    /**
     * Key joins the kind name and id, so one id under two kinds stays separate.
     */
    private fun k(kind: SecretKind, id: String) = "${kind.name}:$id"
    override fun get(kind: SecretKind, id: String) = if (status == SecretsStatus.AVAILABLE) map[k(kind, id)] else null
    override fun save(kind: SecretKind, id: String, value: String): Boolean =
        if (status == SecretsStatus.AVAILABLE) { map[k(kind, id)] = value; true } else false
    override fun remove(kind: SecretKind, id: String) {
        if (status == SecretsStatus.AVAILABLE) map.remove(k(kind, id))
    }
    override fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String): Boolean {
        // Refused when unavailable, blank id or empty password; nothing is recorded then.
        if (status != SecretsStatus.AVAILABLE || itemId.isBlank() || password.isEmpty()) return false
        webLogins[itemId] = listOf(name, site, username, password)
        return true
    }
    override fun firstKeyring(password: String, code: String): FirstKeyring {
        // Recorded whatever the status, before returning firstAnswer.
        firstKeyrings.add(password to code)
        return firstAnswer
    }
    override fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String, totp: String): Boolean {
        // A refused login leaves any existing TOTP seed untouched.
        if (!saveWebLogin(itemId, name, site, username, password)) return false
        // The literal "clear" removes the seed instead of storing it.
        if (totp == "clear") webTotps.remove(itemId) else webTotps[itemId] = totp
        return true
    }
}
