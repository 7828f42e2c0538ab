package org.zalvotix.admin.platform

// An in-memory Cache backed by a HashMap.
class MemoryCache : Cache {
    /**
     * A later write for the same name replaces the earlier text. Unknown names read as null.
     */
    val map = HashMap<String, String>()
    override fun read(name: String): String? = map[name]
    override fun write(name: String, text: String) { map[name] = text }
}
