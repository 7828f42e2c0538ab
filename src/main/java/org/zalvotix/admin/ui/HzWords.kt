package org.zalvotix.admin.ui

/** What an owner is told about the Storage Box, chosen once. */
internal object HzWords {
    /** The warning before the copy at the Storage Box is deleted. */
    fun removeBody(name: String) =
        "This deletes the copy of $name that is kept at the Hetzner Storage Box, with every backup in it. " +
        "It cannot be undone."
}
