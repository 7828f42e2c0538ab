package org.zalvotix.admin.platform

/** Whole-file text store. */
interface Storage {
    /**
     * Null when nothing has been saved yet. [save] replaces the whole text.
     */
    fun load(): String?
    fun save(text: String)

    /** The file path, for messages that name where the data lives. */
    val location: String
}
