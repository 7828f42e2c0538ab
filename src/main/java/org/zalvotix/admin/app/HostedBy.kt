/*
 * Turns how a host was found, plus its company, into a heading and a short line.
 */
package org.zalvotix.admin.app

class HostedBy(
    val how: How,
    val company: HostCompany?,
) {
    enum class How { LINKED, LOOKUP, HOME }

    /**
     * HOME never reads the company, so it may be null there.
     */
    val title: String
        get() = if (how == How.HOME) "At home" else "Hosted by ${company?.name}"

    val line: String
        get() = when (how) {
            How.LINKED -> "Linked company"
            How.LOOKUP -> "Found from its address"
            How.HOME -> "On your own network"
        }
}
