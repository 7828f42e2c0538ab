package org.zalvotix.admin.ui

/**
 * One register for the terminal's shortcuts. The list shown follows who is
 * logged in: root gets system commands, any other login gets the ZalvoTix
 * commands.
 */
object QuickCommands {
    /**
     * Shown to every login other than root. Entries without a kind stay READ and carry no warning.
     * The CHANGE and SECRET ones pass kind, group and warn by position, so that order must match
     * QuickCmd's constructor.
     */
    private val lp = listOf(
        QuickCmd(
            LpIcons.Activity, "Server status", "Overall system status",
            "zalvotix system status", group = "Server",
        ),
        QuickCmd(
            LpIcons.Drive, "Disk space", "How full the main disk is",
            "df -h /", group = "Server",
        ),
        QuickCmd(
            LpIcons.Grid, "Installed apps", "Every app installed on this server",
            "zalvotix app list installed", group = "Apps",
        ),
        QuickCmd(
            LpIcons.Update, "Check for updates", "Looks for a newer ZalvoTix; installs nothing",
            "zalvotix update check", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.Download, "Back up now", "Backs up all the apps and the system",
            "zalvotix backup all", QcKind.CHANGE, "Updates and backups",
            "This backs up every app now and can take a while.",
        ),
        QuickCmd(
            LpIcons.Refresh, "Clean-up status", "What the daily clean-up did and will do",
            "zalvotix cleanup status", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.Update, "Docker update check",
            "Is a Docker update waiting? Changes nothing",
            "zalvotix system maintenance engine-update --check", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.Key, "WebUI login", "Shows the WebUI's sign-in details on screen",
            "zalvotix webui login show", QcKind.SECRET, "Access",
            "This prints the WebUI's sign-in details, a secret, on screen. Make sure nobody is looking.",
        ),
    )

    /**
     * Only the login named exactly root gets this list. Several commands rely on the shell. The
     * restart check prints a fallback line when no reboot-required file exists. du stays on one
     * filesystem with -x and hides errors for unreadable paths. The reboot is DANGER, so its
     * warning is shown before it runs.
     */
    private val root = listOf(
        QuickCmd(
            LpIcons.Update, "System updates waiting", "Operating system packages that can be updated",
            "apt list --upgradable", group = "Updates",
        ),
        QuickCmd(
            LpIcons.Power, "Restart needed?", "Does an update need a restart?",
            "[ -f /var/run/reboot-required ] && cat /var/run/reboot-required* || echo \"No restart needed\"",
            group = "Updates",
        ),
        QuickCmd(
            LpIcons.Warn, "Errors since boot", "The last 50 errors in the system log",
            "journalctl -p err -b --no-pager | tail -50", group = "Problems",
        ),
        QuickCmd(
            LpIcons.Alert, "Failed services", "Services that stopped with an error",
            "systemctl --failed", group = "Problems",
        ),
        QuickCmd(
            LpIcons.Activity, "Busiest processes", "What is using the most CPU right now",
            "top -b -n1 | head -20", group = "Server",
        ),
        QuickCmd(
            LpIcons.Folder, "Biggest folders", "Where the disk space went",
            "du -xh --max-depth=1 / 2>/dev/null | sort -h | tail -15", group = "Server",
        ),
        QuickCmd(
            LpIcons.Shield, "Firewall rules", "What the firewall allows",
            "ufw status verbose", group = "Access",
        ),
        QuickCmd(
            LpIcons.Terminal, "Check SSH settings", "Tests the SSH server's settings",
            "sshd -t && echo OK", group = "Access",
        ),
        QuickCmd(
            LpIcons.Power, "Restart server", "Restarts the whole server",
            "systemctl reboot", QcKind.DANGER, "Power",
            "The server goes offline and restarts. If its disk is encrypted it will wait for its disk password and you must unlock it.",
        ),
    )

    /**
     * The shortcuts a terminal shows, following who is logged in rather than
     * which tab happens to be showing them.
     */
    fun forLogin(login: String): List<QuickCmd> = if (login == "root") root else lp
}
