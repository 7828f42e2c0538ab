/*
 * Keeps secrets in a hash map; get, put and delete all lock this instance, so calls from several
 * threads never overlap.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.SecretStore

/** Secrets kept in memory only; starts empty. */
class DemoSecrets : SecretStore {
    private val map = HashMap<String, String>()
    override val description = "In memory (demo)"
    @Synchronized override fun get(key: String) = map[key]
    /**
     * Putting an existing key replaces its earlier value.
     */
    @Synchronized override fun put(key: String, value: String) { map[key] = value }
    @Synchronized override fun delete(key: String) { map.remove(key) }
}
