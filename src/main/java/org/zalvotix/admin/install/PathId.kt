/*
 * Enumerates the journeys a wizard run can follow, each constant holding the title it is shown
 * under.
 */
package org.zalvotix.admin.install

/** The journeys the wizard offers, each with its title. */
enum class PathId(val title: String) {
    BUY("A new server"),
    RENT("A server you rent"),
    /**
     * PairStep applies whenever this or JOIN is the chosen journey, whatever the server's state.
     */
    HAVE_LP("Connect a ZalvoTix server"),
    PLAIN("Connect a plain server"),
    JOIN("Join a server"),
    BACKUP("A LibreBackup"),
    BACKUP_OWN("A LibreBackup on your own machine"),
    MAIL("A mail relay"),
    MAIL_USE("A mail relay on a server you have"),
    BACKUPS("Backups"),
    BACKUPS_USE("Backups on a server you have"),
}
