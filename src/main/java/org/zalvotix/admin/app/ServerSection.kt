/*
 * Defines the sections of a server's page as enum entries, each pairing a display title with a
 * one-line summary; Kotlin's entries and values() return them in the order written here.
 */
package org.zalvotix.admin.app

/**
 * The sections of a server's page, each with a title and a one-line summary.
 */
enum class ServerSection(
    val title: String,
    val sub: String,
) {
    /**
     * OVERVIEW is declared first, so its ordinal is 0 and each later entry's ordinal is one
     * higher.
     */
    OVERVIEW("Overview", "State, health and the ways in"),
    HEALTH("Health", "Apps, services, disk and backups"),
    PEOPLE("People", "Who uses this server, and their devices"),
    SETUP("Setup", "What is left to set up on this server"),
    ADD("Add to server", "What this server can take on"),
    DOMAINS("Web addresses", "The names that point at this server"),
    KEYS("SSH keys", "Which keys can log in"),
    COSTS("Costs", "Rent, domains and backup space"),
    HOSTING("Hosting company", "Who hosts this server, its panel and console"),
    LOGINS("Safer logins", "Every way in, and the spare ones"),
    SAFETY("Safety check", "Does this server depend on one company?"),
    BACKUPS("Backups", "Where this server's backups go"),
    /**
     * DASHBOARDS is the last of the thirteen entries, with ordinal 12.
     */
    DASHBOARDS("Dashboards", "The dashboards on this server"),
}
