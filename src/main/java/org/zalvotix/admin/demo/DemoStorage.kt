package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Storage

/** The library text, held in memory so a demo run writes no file. */
class DemoStorage(var text: String?) : Storage {
    override val location = "In memory (demo)"
    /**
     * Null when built with null and not yet saved; each save replaces the whole text.
     */
    override fun load(): String? = text
    override fun save(text: String) { this.text = text }
}
