package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * What can be added to a server, with each item's state
 * worked out from what is known about the server.
 */
object AddToServer {
    /**
     * Capabilities reported for the server decide when known; only otherwise does its own flag or
     * a pairing count.
     */
    private fun lpHere(c: Controller, s: Server): Boolean =
        c.caps.of(s)?.lp ?: (s.runsZalvoTix == true || s.paired != null)

    fun items(c: Controller, s: Server): List<AddItem> {
        val lp = lpHere(c, s)
        val ssh = c.hasSsh(s)
        val terminal = c.p.device.canTerminal
        val apps = s.apps ?: emptyList()
        // Until anything about the server is known, ZalvoTix and backup stay NOT, showing
        // "still checking" when an SSH login exists.
        val knows = s.apps != null || s.runsZalvoTix != null ||
            c.caps.of(s) != null
        val needLp = "Needs ZalvoTix first: add it above."
        val checking = "Still checking what is installed."
        return buildList {
            add(AddItem(
                "zalvotix", Product.ZALVOTIX.title,
                "Runs your apps, people and VPN",
                if (lp) AddState.ADDED
                else if (ssh && knows) AddState.FIT else AddState.NOT,
                if (!ssh) "Needs an SSH login: add one in Edit." else checking,
            ) {
                if (lp) c.openPanel(s) else c.installProduct(s, Product.ZALVOTIX)
            })
            // An existing backup server opens its Backups section;
            // otherwise it is installed, or, without ZalvoTix,
            // the installer sets up a backup server here.
            val sink = c.backupServers.isBackupServer(s) ||
                apps.contains(Product.BACKUP.id)
            add(AddItem(
                "backupsink", Product.BACKUP.title,
                "Makes this server a safe home for other servers' backups",
                if (sink) AddState.ADDED
                else if (knows && ssh) AddState.FIT else AddState.NOT,
                if (!ssh) "Needs an SSH login: add one in Edit." else checking,
            ) {
                // An existing backup server always opens its section; otherwise ZalvoTix
                // decides between product install and the installer.
                when {
                    sink -> c.openSection(s, ServerSection.BACKUPS)
                    lp -> c.installProduct(s, Product.BACKUP)
                    else -> c.installer.openBackupServerOn(s)
                }
            })
            val lpost = apps.contains(Product.LIBREPOST.id)
            add(AddItem(
                "librepost", Product.LIBREPOST.title,
                "Lets a server at home send email",
                if (lpost) AddState.ADDED
                else if (lp && ssh) AddState.FIT else AddState.NOT,
                if (lp) "Needs an SSH login: add one in Edit." else needLp,
            ) {
                // Without a terminal on this device, this opens the app's panel page rather than
                // installing.
                if (lpost || !terminal) c.openPanel(s, "/app/librepost")
                else c.installProduct(s, Product.LIBREPOST)
            })
            val relay = apps.contains("connect")
            val ex = c.connect.exposure[s.id]
            add(AddItem(
                "connect", "LibreConnect",
                "Lets servers behind a home router be reached",
                if (relay) AddState.ADDED
                else if (lp && ssh && ex == Exposure.PUBLIC) AddState.FIT
                else AddState.NOT,
                when {
                    !lp -> needLp
                    !ssh -> "Needs an SSH login: add one in Edit."
                    ex == Exposure.BEHIND_ROUTER -> "Needs a public address: this server is behind a home router."
                    else -> "Its public address isn't known yet."
                },
            ) {
                if (relay || !terminal) c.openPanel(s, "/app/connect")
                else c.installProduct(s, Product.ZALVOTIX, "connect")
            })
        }
    }
}
