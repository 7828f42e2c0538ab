package org.zalvotix.admin.install

/**
 * Les parcours de l'assistant d'installation, un par voie.
 */
object Paths {

    // Les étapes du ruban, dans l'ordre.
    val STEPS = listOf("Address", "Server", "Safety", "Install", "Done")

    // Les pas optionnels placés juste avant la fin des chemins BUY, RENT et HAVE_LP.
    val LAST_STEPS = arrayOf(
        Page("offsite", "Remote backups", step = "backups", skipWhenDone = true, group = "Done"),
        Page("anywhere", "Reach it", step = "connect", skipWhenDone = true, group = "Done"),
    )

    // Acheter un serveur chez l'hébergeur.
    val buy = PathDef(
        id = PathId.BUY,
        pages = listOf(
            Page("wantdomain", "Address",   group = "Address"),
            Page("provider",   "Hosting company",    group = "Server"),
            Page("company",    "Login", step = "company", skipWhenDone = true, group = "Server"),
            Page("plan",       "Plan",    group = "Server"),
            Page("confirm",    "Order",    step = "buy", group = "Server"),
            Page("safety",     "Safety",     group = "Safety"),
            Page("install",    "Install",     step = "install", skipWhenDone = true, group = "Install"),
            *LAST_STEPS,
            Page("done",       "Done",        group = "Done"),
        ),
    )

    // Choisir un serveur déjà loué chez l'hébergeur.
    val rent = PathDef(
        id = PathId.RENT,
        pages = listOf(
            Page("wantdomain", "Address", group = "Address"),
            Page("provider", "Hosting company", group = "Server"),
            Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
            Page("pick", "Server",                    step = "pick", group = "Server"),
            Page("rentchoice", "How", group = "Server"),
            Page("safety", "Safety",                  group = "Safety"),
            Page("install", "Install",                   step = "install", skipWhenDone = true, group = "Install"),
            *LAST_STEPS,
            Page("done", "Done", group = "Done"),
        ),
    )

    // « J'ai un LibreServer » : jumelage, puis les pas optionnels. Pas d'hébergeur.
    val haveLp = PathDef(
        id = PathId.HAVE_LP,
        pages = listOf(
            Page("pair-link", "Pairing link", step = "pair", group = "Server"),
            Page("pairing", "Pairing", step = "pair", group = "Server"),
            *LAST_STEPS,
            Page("done", "Done", group = "Done"),
        ),
    )

    // Serveur de sauvegarde acheté chez l'hébergeur, puis installation et jumelage de LibreBackup.
    val backup = PathDef(
        id = PathId.BACKUP,
        pages = listOf(
            Page("provider", "Hosting company", group = "Server"),
            Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
            Page("plan", "Plan", group = "Server"),
            Page("confirm", "Order", step = "buy", group = "Server"),
            Page("key", "SSH key", step = "key", skipWhenDone = true, group = "Safety"),
            Page("encrypt", "Encryption", step = "encrypt", skipWhenDone = true, group = "Safety"),
            Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
            Page("bssetup", "Set up", group = "Install"),
            Page("bspair", "Pairing", group = "Install"),
        ),
    )

    // Sauvegarde sur un serveur déjà loué : ni compte hébergeur, ni achat, seulement
    // l'installation et le jumelage de LibreBackup.
    val backupOwn = PathDef(
        id = PathId.BACKUP_OWN,
        pages = listOf(
            Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
            Page("bssetup", "Set up", group = "Install"),
            Page("bspair", "Pairing", group = "Install"),
        ),
    )

    // « Seul ». Aucun hébergeur : l'adresse de la machine, puis les étapes à suivre.
    val plain = PathDef(
        id = PathId.PLAIN,
        pages = listOf(
            Page("reach", "Address", step = "reach", group = "Server"),
            Page("look", "Look", step = "look", group = "Server"),
            Page("offer", "Steps", group = "Safety"),
            Page("done", "Done", group = "Done"),
        ),
    )

    // Messagerie avec serveur acheté chez l'hébergeur, puis installation de LibrePost.
    val mail = PathDef(
        id = PathId.MAIL,
        pages = listOf(
            Page("provider", "Hosting company", group = "Server"),
            Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
            Page("plan", "Plan", group = "Server"),
            Page("confirm", "Order", step = "buy", group = "Server"),
            Page("safety", "Safety", group = "Safety"),
            Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
            Page("mailinstall", "LibrePost", group = "Install"),
            Page("mailready", "Ready", group = "Done"),
        ),
    )

    // Messagerie sur un serveur existant, puis installation de LibrePost.
    val mailUse = PathDef(
        id = PathId.MAIL_USE,
        pages = listOf(
            Page("reach", "Address", step = "reach", skipWhenDone = true, group = "Server"),
            Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
            Page("mailinstall", "LibrePost", group = "Install"),
            Page("mailready", "Ready", group = "Done"),
        ),
    )

    // Sauvegardes distantes avec serveur hébergeur
    val backups = PathDef(
        id = PathId.BACKUPS,
        pages = listOf(
            Page("provider", "Hosting company", group = "Server"),
            Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
            Page("plan", "Plan", group = "Server"),
            Page("confirm", "Order", step = "buy", group = "Server"),
            Page("key", "SSH key", step = "key", skipWhenDone = true, group = "Safety"),
            Page("encrypt", "Encryption", step = "encrypt", skipWhenDone = true, group = "Safety"),
            Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
            Page("bssetup", "Set up", group = "Install"),
            Page("bsready", "Ready", group = "Done"),
        ),
    )

    // Sauvegardes distantes sur un serveur existant, sans hébergeur.
    val backupsUse = PathDef(
        id = PathId.BACKUPS_USE,
        pages = listOf(
            Page("reach", "Address", step = "reach", skipWhenDone = true, group = "Server"),
            Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
            Page("bssetup", "Set up", group = "Install"),
            Page("bsready", "Ready", group = "Done"),
        ),
    )

    // Rejoindre par une invitation. Ni serveur ni domaine, et hors du ruban des étapes.
    val join = PathDef(
        id = PathId.JOIN,
        pages = listOf(
            Page("join", "Invitation", step = "pair"),
            Page("joined", "Result"),
        ),
        showProgress = false,
    )

    /** Le registre des chemins, dans l'ordre. */
    val all: List<PathDef> = listOf(
        buy,
        rent,
        haveLp,
        plain,
        join,
        backup,
        backupOwn,
        mail,
        mailUse,
        backups,
        backupsUse,
    )

    /** Le chemin d'une voie, ou `null` si elle est inconnue. */
    fun of(id: PathId?): PathDef? = all.firstOrNull { it.id == id }
}
