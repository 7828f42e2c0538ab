package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand

/**
 * Words for a forgotten machine: the confirmation when you forget one,
 * and the line that says how long it is still kept.
 */
object MovedWords {
    fun removeBody(name: String): String =
        "Remove $name from ${Brand.name}? The old machine itself is not erased and " +
        "its backups are not deleted. You can add it again later."

    /**
     * A keptUntil equal to or before now gives null, so no line shows once it has lapsed.
     */
    fun keptLine(keptUntil: Long, now: Long): String? =
        if (keptUntil > now) "Kept until ${day(keptUntil)}" else null
}
