package org.zalvotix.admin.app

/** The products a server can carry, with the names and one-line blurbs
 *  shown for them. */
enum class Product(val id: String, val title: String, val blurb: String) {
    /**
     * BACKUP's id "backupsink" differs from its enum name, so match products by [id].
     */
    ZALVOTIX("zalvotix", "ZalvoTix", "Your apps, your people and your data, on a server you own."),
    BACKUP("backupsink", "LibreBackup", "A place other servers send their encrypted backups to."),
    LIBREPOST("librepost", "LibrePost", "A mail relay for a home that can't send mail itself."),
}
