/*
 * Holds no secrets: reads return null, saves return false, and removals do nothing, whatever the
 * kind or id.
 */
package org.zalvotix.admin.platform

/** Empty vault for where there is no keystore. */
object NoServerSecrets : ServerSecrets {
    override val status = SecretsStatus.NOT_INSTALLED
    override fun get(kind: SecretKind, id: String): String? = null
    override fun save(kind: SecretKind, id: String, value: String): Boolean = false
    override fun remove(kind: SecretKind, id: String) {}
    /**
     * Answers false even though get returns null for every entry.
     */
    override fun isAbsent(kind: SecretKind, id: String) = false
}
