/*
 * Holds update state in an unsynchronized HashMap, so nothing outlives this object.
 */
package org.zalvotix.admin.update

/** In-memory store. */
class MemoryUpdateStore : UpdateStore {
    val map = HashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: String?) {
        // A null value removes the key instead of storing anything.
        if (value == null) map.remove(key) else map[key] = value
    }
}
