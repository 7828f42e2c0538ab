/*
 * Holds the app's terms of use as fixed text: a version number and a date as compile-time
 * constants, three web addresses, and several lists that give the same terms at different lengths,
 * from three welcome pairs up to full paragraphs. WELCOME_LINES and BLOCKS pair a heading with a
 * body line, and IN_SHORT is a flat list of sentences. FULL mixes headings and paragraphs in one
 * list and marks headings only by a leading "# ", so code reading it must check that prefix to
 * tell them apart. WHAT_CHANGED is empty, so a caller listing changes gets nothing to show. Being
 * an object, Terms has one instance, and every member is a val or const, so nothing here changes
 * at run time.
 */
package org.zalvotix.admin.app

/**
 * The terms of use, as shown in the app. Plain language, not legalese.
 */
object Terms {

    /** Version of these terms. */
    const val VERSION = 1
    /**
     * A const String, so its text is inlined wherever it is used, the same as VERSION. It is free
     * text rather than a parsed date, so nothing here can compare or sort it.
     */
    const val DATE = "6 November 2026"

    /**
     * Address of the donation page, held once here so every screen that links to it shares the
     * same value.
     */
    const val DONATE_URL = "https://project.example/donate"
    /**
     * Address of the privacy page that the Privacy paragraph in FULL points readers to.
     */
    const val PRIVACY_URL = "https://project.example/privacy/"
    /**
     * Address of the terms online, kept next to the FULL list that carries the fuller text inside
     * the app.
     */
    const val FULL_URL = "https://project.example/terms"

    /** Short welcome lines. */
    val WELCOME_LINES: List<Pair<String, String>> = listOf(
        "Your data stays yours" to
            "Nothing goes through us. No ads, no tracking.",
        "You're in charge" to
            "ZalvoTix only changes servers you choose, when you say so.",
        "Free, as it is" to
            "No warranty. Keep backups of anything that matters.",
    )

    /** The terms in short. */
    val IN_SHORT: List<String> = listOf(
        "ZalvoTix is free software, given as it is, with no warranty.",
        "You choose what it does to your servers. Installing, erasing, " +
            "encrypting, ordering and updating are your decisions.",
        "We are not responsible for lost data, broken or overloaded " +
            "servers, downtime, bills from hosting or domain companies, or " +
            "how you use your servers.",
        "Orders are between you and the company you buy from, on their terms. " +
            "ZalvoTix takes no cut.",
        "Keep backups and your recovery kit somewhere safe.",
    )

    /** The terms as short headed blocks. */
    val BLOCKS: List<Pair<String, String>> = listOf(
        "Free software, as it is" to
            "No warranty of any kind.",
        "Your servers, your choices" to
            "Installing, erasing, encrypting, ordering and updating " +
                "are your decisions.",
        "What we're not responsible for" to
            "Lost data, broken or overloaded servers, downtime, bills, " +
                "or how servers are used.",
        "Orders" to
            "Between you and the company you buy from. ZalvoTix takes no cut.",
    )

    /** The fuller terms, as plain paragraphs; lines starting with "# " are headings. */
    val FULL: List<String> = listOf(
        "# What this is",
        "ZalvoTix is free software released under the GNU Affero General " +
            "Public License, version 3 or later. These terms describe how you " +
            "may use the ZalvoTix app and the ZalvoTix software that " +
            "runs on your servers.",
        "# No warranty",
        "The software is provided as it is, without warranty of any kind, to " +
            "the extent the law allows. We do not promise that it is free of " +
            "mistakes, that it will keep working, or that it fits your purpose.",
        "# You are in charge",
        "ZalvoTix acts only on servers, accounts and companies that you " +
            "connect to it. When it installs, erases, encrypts, orders, " +
            "renews, updates or deletes something, it does so because you " +
            "asked it to or because you switched on a setting that does. You " +
            "are responsible for those choices.",
        "# Your data and your backups",
        "Your data stays on your devices and your servers. We do not run a " +
            "service that stores it. You are responsible for keeping backups " +
            "and for keeping your vault password and recovery kit safe. If " +
            "you lose them, nobody can get your data back for you.",
        "# Other companies",
        "When you buy a server or a web address, you buy it from that " +
            "company, on its terms, with your own account. ZalvoTix places " +
            "the order for you, takes no cut and is not part of the contract. " +
            "Prices, availability and bills are the company's.",
        "# Limits of responsibility",
        "To the extent the law allows, the people who make ZalvoTix are " +
            "not liable for lost data, broken or overloaded servers, " +
            "downtime, bills from hosting or domain companies, or how you " +
            "use your servers.",
        "# Privacy",
        "The app talks only to the servers and companies you connect, to " +
            "your own vault, and to the ZalvoTix update server when you " +
            "allow it. It has no trackers, no analytics and no advertising. " +
            "See the privacy page for the detail.",
        "# Changes",
        "These terms have a version number. When they change in a way that " +
            "matters, the app asks you to read and agree again before you " +
            "carry on.",
    )

    /** What changed since the previous version. */
    val WHAT_CHANGED: List<String> = emptyList()
}
