package org.zalvotix.admin.vpn

/**
 * Plain-language summary of what a device's tunnel carries.
 */
object Carries {

    const val NEEDS = "ZalvoTix 0.10.114"

    /** What we say until the device's server shares its names. */
    const val WAITING = "Waiting for its server to share its names"

    /** The one line the card shows under a device. Null when there is no carry list. */
    fun summary(title: String, c: NetCarries?): String? = when {
        // No carry list gives no line at all, not an empty one.
        c == null -> null
        // Checked before known, so a device carrying everything never shows the waiting text.
        c.all -> "Carries: All your internet"
        // Same test as waiting(). Past it, the line names the first suffix, else the first name,
        // else nothing.
        !c.known -> WAITING
        else -> "Carries: $title only" +
            (c.suffixes.firstOrNull() ?: c.names.firstOrNull())?.let { " \u00b7 $it" }.orEmpty()
    }

    /** Whether this is the waiting state rather than a live summary. */
    fun waiting(c: NetCarries?): Boolean = c != null && !c.all && !c.known

    /** The plain words behind each carry row. */
    fun rows(title: String, c: NetCarries): List<CarryRow> = buildList {
        add(CarryRow("network", "Its private network",
            c.network.joinToString(", ").ifBlank { "None" }, CarryTone.GOOD))
        // While waiting, one row stands in for the own and names rows; the network row always
        // shows.
        if (!c.known && !c.all) {
            add(CarryRow("waiting", "Its names", WAITING, CarryTone.AMBER))
        } else {
            add(CarryRow("own", "Its own addresses",
                c.own.map { it.substringBefore('/').trim() }.joinToString(" \u00b7 ")
                    .ifBlank { "None, only its private network" }, CarryTone.GOOD))
            add(CarryRow("names", "Names it answers",
                buildList {
                    c.suffixes.forEach { add("$it and everything under it") }
                    // Other names are counted, not listed: three give "3 other names".
                    if (c.names.isNotEmpty()) add(if (c.names.size == 1) "1 other name" else "${c.names.size} other names")
                }.joinToString(" \u00b7 ").ifBlank { "None" }, CarryTone.GOOD))
        }
        if (c.all) {
            add(CarryRow("else", "Everything else",
                "Goes through $title too", CarryTone.AMBER))
        } else {
            add(CarryRow("else", "Everything else", "Your normal connection and your normal DNS", CarryTone.GOOD))
        }
        // On is amber, like the else row, because everything then leaves through the tunnel.
        add(CarryRow("all", "Use for all my internet",
            if (c.all) "On \u00b7 everything goes through $title"
            else "Off \u00b7 only switch on if you really want this",
            if (c.all) CarryTone.AMBER else CarryTone.OFF))
    }
}
