package org.zalvotix.admin.app

/** The kinds of server that can be added. */
enum class AddKind(val id: String, val title: String, val line: String, val uses: String?, val product: Product?) {
    /**
     * This is the only kind with no uses line. Its linked is false, and every other kind is
     * linked.
     */
    EVERYTHING("everything", "Everything", "A full ZalvoTix server: your apps, files and photos in one place.", null, Product.ZALVOTIX),
    MAIL("mail", "Mail relay", "A small public server that sends and receives mail for a server at home.", "Uses LibrePost", Product.LIBREPOST),
    BACKUPS("backups", "Backups", "A safe place to keep copies of your other servers.", "Uses LibreBackup", Product.BACKUP);

    /** True for every kind but EVERYTHING. */
    val linked: Boolean
        get() = this != EVERYTHING
}
