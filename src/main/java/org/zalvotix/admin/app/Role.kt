package org.zalvotix.admin.app

/** Where a server belongs. */
enum class Role(val title: String) {
    /**
     * title is only display text; Roles.of decides which role a server gets.
     */
    ZALVOTIX("ZalvoTix"), BACKUP("LibreBackup"), OTHER("Other"), MEMBER("Member of")
}
