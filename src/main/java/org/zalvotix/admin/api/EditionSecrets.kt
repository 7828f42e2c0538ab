package org.zalvotix.admin.api

/**
 * Credential store addressed by typed [EditionSecretKind]s and an id.
 * [None] stores nothing: reads return null and saves return false.
 */
interface EditionSecrets {
    /**
     * Null means nothing is stored for this kind and id.
     */
    fun get(kind: EditionSecretKind, id: String): String?
    fun save(kind: EditionSecretKind, id: String, value: String): Boolean

    /**
     * Callers must treat a false save as not stored, and a null read as absent.
     */
    object None : EditionSecrets {
        override fun get(kind: EditionSecretKind, id: String): String? = null
        override fun save(kind: EditionSecretKind, id: String, value: String): Boolean = false
    }
}
