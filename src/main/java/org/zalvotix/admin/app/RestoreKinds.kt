package org.zalvotix.admin.app

/**
 * The three kinds of place ZalvoTix can get back from, in plain words.
 */
object RestoreKinds {
    const val STORAGE_BOX = "storagebox"
    const val BACKUP_SERVER = "bserver"
    const val SFTP = "sftp"

    /** The name a person sees for each kind. */
    fun title(kind: String) = when (kind) {
        // Any unknown kind gets the SFTP title.
        STORAGE_BOX -> "Hetzner Storage Box"
        BACKUP_SERVER -> "A Backup Server"
        else -> "Any SFTP server"
    }

    /**
     * Which kind a backup is, read off its type and host: a Hetzner Storage Box is recognised by
     * its host, a backup server by its type, and anything else is plain SFTP.
     */
    fun of(type: String, host: String): String = when {
        // The host is checked first, so a storage box host counts as STORAGE_BOX whatever its
        // type.
        host.endsWith("your-storagebox.de") -> STORAGE_BOX
        // Types must match exactly, including case.
        type in setOf("bserver", "rest", "connect") -> BACKUP_SERVER
        else -> SFTP
    }

    /** Whether [v] uses only allowed characters and is at most 500 long. */
    fun safe(v: String): Boolean =
        Regex("^[A-Za-z0-9._/@:?=&%+~ -]{0,500}$").matches(v)
}
