package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Role

/** The server filter by kind: "all", "some" or the name of one kind. */
object KindFilter {
    const val ALL = "all"
    const val SOME = "some"

    /** What a hidden set displays as: ALL when nothing is hidden, the one
     *  kind's name when exactly one kind is shown, otherwise SOME. */
    fun current(roles: List<Role>, hidden: Set<Role>): String {
        val shown = roles.filter { it !in hidden }
        return when {
            // Counts only: with every kind shown, or roles empty, this is ALL.
            shown.size == roles.size -> ALL
            // One kind shown gives its name, which hiddenFor matches; none shown falls to SOME.
            shown.size == 1 -> shown.first().name
            else -> SOME
        }
    }

    /** The hidden set a choice means: ALL hides nothing, anything else
     *  hides every kind whose name isn't [pick]. */
    fun hiddenFor(pick: String, roles: List<Role>): Set<Role> {
        if (pick == ALL) return emptySet()
        // A pick matching no kind's name hides every kind.
        return roles.filter { it.name != pick }.toSet()
    }

    fun label(r: Role) = when (r) {
        Role.ZALVOTIX -> "ZalvoTix servers"
        Role.BACKUP -> "LibreBackups"
        Role.MEMBER -> "Servers you joined"
        Role.OTHER -> "Other servers"
    }
}
