package org.zalvotix.admin.app

/**
 * Keys pairing a host with the app its standby serves. The default app
 * (`librevault`) keeps the bare host as key; any other app appends `~app`.
 */
object StandbyKey {
    /**
     * A blank app and librevault both give the bare host. For example, of("db.one", "mail") is
     * "db.one~mail", and mainId for it is "db-one-mail".
     */
    fun of(host: String, app: String): String =
        if (app.isBlank() || app == "librevault") host else "$host~$app"

    /** The host part of a pair key. */
    fun host(key: String): String = key.substringBefore('~')

    /** The app id of a pair key; bare keys mean `librevault`. */
    fun app(key: String): String = key.substringAfter('~', "librevault").ifBlank { "librevault" }

    /**
     * A lowercase id from the pair key: letters and digits kept, everything else
     * turned into `-`, trimmed of `-`, at most 40 characters, `default` if blank.
     */
    fun mainId(host: String, app: String): String =
        of(host, app).lowercase().map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("").trim('-').take(40).ifBlank { "default" }
}
