/*
 * Holds what hostingOf works out: company, how it was found, panel link, console offer.
 */
package org.zalvotix.admin.app

class HostingView(
    val company: HostCompany?,
    val how: HostedBy.How?,
    val linked: Boolean,
    val panel: String?,
    val consoleOffered: Boolean,
)
