package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** What the app shows about hosting, from what it actually holds. */
fun Controller.hostingOf(s: Server): HostingView {
    val linked = Hosting.linkedOf(s)
    val ip = dnsWanted.ipOf(s)
    // Without an IP no network lookup is made.
    val lookup = ip?.let { netOwners.known(it) }
    // atHome is passed false, so HOME is never chosen here; chosen is null when neither link nor
    // lookup finds a company.
    val chosen = Hosting.choose(linked, lookup, false)
    val co = chosen?.company
    // Reflects only the provider type, not the lookup.
    val hasLink = Hosting.linkedOf(s) != null
    // The server's own panel link first, else the company's.
    val panel = Commands.providerPanel(s) ?: co?.id?.let { CompanyLinks.panel(it) }
    // A console is offered when the server has one or the company provides one.
    val console = hasConsole(s) || co?.id?.let { CompanyLinks.hasConsole(it) } == true
    return HostingView(co, chosen?.how, hasLink, panel, console)
}

fun Controller.consoleOrLink(s: Server) {
    if (hasConsole(s)) { console(s); return }
    val h = hostingOf(s).company
    // Linking is not started while the OVH key is held elsewhere; the user gets a message instead.
    if (h?.id == "ovh" && ovh.keyElsewhere) {
        say("The OVHcloud key is kept in LibreVault. It opens once this device can read it."); return
    }
    linkHosting(s)
}

/** Starts linking the server's hosting company, chosen by its id. */
fun Controller.linkHosting(s: Server) {
    // Does nothing when no company is known.
    val id = hostingOf(s).company?.id ?: return
    if (id == "ovh") ovh.linkThis(s) else providers.open(id)
}
