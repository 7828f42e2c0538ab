package org.zalvotix.admin.app

object VaultCopyState {
    /** The app name that a backup server must run for a copy to be possible. */
    const val APP = "librevault"

    /** The display state for a server's "send copy" row.
     *  on       -> the copy is on.
     *  possible -> there is a backup server and it runs LibreVault.
     *  none     -> otherwise. */
    fun of(on: Boolean, hasBackupServer: Boolean, runsLibreVault: Boolean): String = when {
        // On wins over the other inputs, so an active copy shows on even without a backup server.
        on -> ON
        hasBackupServer && runsLibreVault -> POSSIBLE
        else -> NONE
    }

    const val NONE = "none"
    const val POSSIBLE = "possible"
    const val ON = "on"
}
