package org.zalvotix.admin.install

/**
 * Les parcours de l'assistant d'installation, un par voie.
 */
object Paths {

    // Les étapes du ruban, dans l'ordre.
    val STEPS = listOf("Address", "Server", "Safety", "Install", "Done")

    // Les pas optionnels placés juste avant la fin des chemins BUY, RENT et HAVE_LP.
    val LAST_STEPS = arrayOf(
        Page("offsite", "Remote backups", provider = "backups", auto = true, stage = "Done"),
        Page("anywhere", "Reach it", provider = "connect", auto = true, stage = "Done"),
    )

    // Acheter un serveur chez l'hébergeur.
    val buy = PathDef(
        id = PathId.BUY,
        steps = listOf(
            Page("wantdomain", "Address",   stage = "Address"),
            Page("provider",   "Hosting company",    stage = "Server"),
            Page("company",    "Login", provider = "company", auto = true, stage = "Server"),
            Page("plan",       "Plan",    stage = "Server"),
            Page("confirm",    "Order",    provider = "buy", stage = "Server"),
            Page("safety",     "Safety",     stage = "Safety"),
            Page("install",    "Install",     provider = "install", auto = true, stage = "Install"),
            *LAST_STEPS,
            Page("done",       "Done",        stage = "Done"),
        ),
    )

    // Choisir un serveur déjà loué chez l'hébergeur.
    val rent = PathDef(
        id = PathId.RENT,
        steps = listOf(
            Page("wantdomain", "Address", stage = "Address"),
            Page("provider", "Hosting company", stage = "Server"),
            Page("company", "Login", provider = "company", auto = true, stage = "Server"),
            Page("pick", "Server",                    provider = "pick", stage = "Server"),
            Page("rentchoice", "How", stage = "Server"),
            Page("safety", "Safety",                  stage = "Safety"),
            Page("install", "Install",                   provider = "install", auto = true, stage = "Install"),
            *LAST_STEPS,
            Page("done", "Done", stage = "Done"),
        ),
    )

    // « J'ai un LibreServer » : jumelage, puis les pas optionnels. Pas d'hébergeur.
    val haveLp = PathDef(
        id = PathId.HAVE_LP,
        steps = listOf(
            Page("pair-link", "Pairing link", provider = "pair", stage = "Server"),
            Page("pairing", "Pairing", provider = "pair", stage = "Server"),
            *LAST_STEPS,
            Page("done", "Done", stage = "Done"),
        ),
    )

    // Serveur de sauvegarde acheté chez l'hébergeur, puis installation et jumelage de LibreBackup.
    val backup = PathDef(
        id = PathId.BACKUP,
        steps = listOf(
            Page("provider", "Hosting company", stage = "Server"),
            Page("company", "Login", provider = "company", auto = true, stage = "Server"),
            Page("plan", "Plan", stage = "Server"),
            Page("confirm", "Order", provider = "buy", stage = "Server"),
            Page("key", "SSH key", provider = "key", auto = true, stage = "Safety"),
            Page("encrypt", "Encryption", provider = "encrypt", auto = true, stage = "Safety"),
            Page("bsinstall", "LibreBackup", provider = "bsinstall", stage = "Install"),
            Page("bssetup", "Set up", stage = "Install"),
            Page("bspair", "Pairing", stage = "Install"),
        ),
    )

    // Sauvegarde sur un serveur déjà loué : ni compte hébergeur, ni achat, seulement
    // l'installation et le jumelage de LibreBackup.
    val backupOwn = PathDef(
        id = PathId.BACKUP_OWN,
        steps = listOf(
            Page("bsinstall", "LibreBackup", provider = "bsinstall", stage = "Install"),
            Page("bssetup", "Set up", stage = "Install"),
            Page("bspair", "Pairing", stage = "Install"),
        ),
    )

    // « Seul ». Aucun hébergeur : l'adresse de la machine, puis les étapes à suivre.
    val plain = PathDef(
        id = PathId.PLAIN,
        steps = listOf(
            Page("reach", "Address", provider = "reach", stage = "Server"),
            Page("look", "Look", provider = "look", stage = "Server"),
            Page("offer", "Steps", stage = "Safety"),
            Page("done", "Done", stage = "Done"),
        ),
    )

    // Messagerie avec serveur acheté chez l'hébergeur, puis installation de LibrePost.
    val mail = PathDef(
        id = PathId.MAIL,
        steps = listOf(
            Page("provider", "Hosting company", stage = "Server"),
            Page("company", "Login", provider = "company", auto = true, stage = "Server"),
            Page("plan", "Plan", stage = "Server"),
            Page("confirm", "Order", provider = "buy", stage = "Server"),
            Page("safety", "Safety", stage = "Safety"),
            Page("install", "Install", provider = "install", auto = true, stage = "Install"),
            Page("mailinstall", "LibrePost", stage = "Install"),
            Page("mailready", "Ready", stage = "Done"),
        ),
    )

    // Messagerie sur un serveur existant, puis installation de LibrePost.
    val mailUse = PathDef(
        id = PathId.MAIL_USE,
        steps = listOf(
            Page("reach", "Address", provider = "reach", auto = true, stage = "Server"),
            Page("install", "Install", provider = "install", auto = true, stage = "Install"),
            Page("mailinstall", "LibrePost", stage = "Install"),
            Page("mailready", "Ready", stage = "Done"),
        ),
    )

    // Sauvegardes distantes avec serveur hébergeur
    val backups = PathDef(
        id = PathId.BACKUPS,
        steps = listOf(
            Page("provider", "Hosting company", stage = "Server"),
            Page("company", "Login", provider = "company", auto = true, stage = "Server"),
            Page("plan", "Plan", stage = "Server"),
            Page("confirm", "Order", provider = "buy", stage = "Server"),
            Page("key", "SSH key", provider = "key", auto = true, stage = "Safety"),
            Page("encrypt", "Encryption", provider = "encrypt", auto = true, stage = "Safety"),
            Page("bsinstall", "LibreBackup", provider = "bsinstall", stage = "Install"),
            Page("bssetup", "Set up", stage = "Install"),
            Page("bsready", "Ready", stage = "Done"),
        ),
    )

    // Sauvegardes distantes sur un serveur existant, sans hébergeur.
    val backupsUse = PathDef(
        id = PathId.BACKUPS_USE,
        steps = listOf(
            Page("reach", "Address", provider = "reach", auto = true, stage = "Server"),
            Page("bsinstall", "LibreBackup", provider = "bsinstall", stage = "Install"),
            Page("bssetup", "Set up", stage = "Install"),
            Page("bsready", "Ready", stage = "Done"),
        ),
    )

    // Rejoindre par une invitation. Ni serveur ni domaine, et hors du ruban des étapes.
    val join = PathDef(
        id = PathId.JOIN,
        steps = listOf(
            Page("join", "Invitation", provider = "pair"),
            Page("joined", "Result"),
        ),
        ribbon = false,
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
