/*
 * Picks the built-in terminal shortcuts for a login and lays them out in a bottom sheet, grouped
 * by their group field, followed by the user's own shortcuts saved on the server for that same
 * login. A tapped shortcut goes through a shared confirm state, and its dialog closes the sheet
 * before it hands the command text to run. Adding a command opens a second dialog. Its Save builds
 * a new list and passes it to save, which swaps it into the controller's copy of the server and
 * then persists.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.QuickCommand
import org.zalvotix.admin.model.Server

/**
 * One register for the terminal's shortcuts. The list shown follows who is
 * logged in: root gets system commands, any other login gets the ZalvoTix
 * commands.
 */

object QuickCommands {
    /**
     * Shown to any login other than root. The CHANGE and SECRET entries carry a warning, and the
     * confirm dialog shows it in place of the about text.
     */
    private val lp = listOf(
        QuickCmd(
            LpIcons.activity, "Server status", "Overall system status",
            "zalvotix system status", group = "Server",
        ),
        QuickCmd(
            LpIcons.drive, "Disk space", "How full the main disk is",
            "df -h /", group = "Server",
        ),
        QuickCmd(
            LpIcons.grid, "Installed apps", "Every app installed on this server",
            "zalvotix app list installed", group = "Apps",
        ),
        QuickCmd(
            LpIcons.update, "Check for updates", "Looks for a newer ZalvoTix; installs nothing",
            "zalvotix update check", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.download, "Back up now", "Backs up all the apps and the system",
            "zalvotix backup all", QcKind.CHANGE, "Updates and backups",
            "This backs up every app now and can take a while.",
        ),
        QuickCmd(
            LpIcons.refresh, "Clean-up status", "What the daily clean-up did and will do",
            "zalvotix cleanup status", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.update, "Docker update check",
            "Is a Docker update waiting? Changes nothing",
            "zalvotix system maintenance engine-update --check", group = "Updates and backups",
        ),
        QuickCmd(
            LpIcons.key, "WebUI login", "Shows the WebUI's sign-in details on screen",
            "zalvotix webui login show", QcKind.SECRET, "Access",
            "This prints the WebUI's sign-in details, a secret, on screen. Make sure nobody is looking.",
        ),
    )

    /**
     * Shown only when the login is exactly root. The reboot entry is the only DANGER kind in
     * either list.
     */
    private val root = listOf(
        QuickCmd(
            LpIcons.update, "System updates waiting", "Operating system packages that can be updated",
            "apt list --upgradable", group = "Updates",
        ),
        QuickCmd(
            LpIcons.power, "Restart needed?", "Does an update need a restart?",
            "[ -f /var/run/reboot-required ] && cat /var/run/reboot-required* || echo \"No restart needed\"",
            group = "Updates",
        ),
        QuickCmd(
            LpIcons.warn, "Errors since boot", "The last 50 errors in the system log",
            "journalctl -p err -b --no-pager | tail -50", group = "Problems",
        ),
        QuickCmd(
            LpIcons.alert, "Failed services", "Services that stopped with an error",
            "systemctl --failed", group = "Problems",
        ),
        QuickCmd(
            LpIcons.activity, "Busiest processes", "What is using the most CPU right now",
            "top -b -n1 | head -20", group = "Server",
        ),
        QuickCmd(
            LpIcons.folder, "Biggest folders", "Where the disk space went",
            "du -xh --max-depth=1 / 2>/dev/null | sort -h | tail -15", group = "Server",
        ),
        QuickCmd(
            LpIcons.shield, "Firewall rules", "What the firewall allows",
            "ufw status verbose", group = "Access",
        ),
        QuickCmd(
            LpIcons.terminal, "Check SSH settings", "Tests the SSH server's settings",
            "sshd -t && echo OK", group = "Access",
        ),
        QuickCmd(
            LpIcons.power, "Restart server", "Restarts the whole server",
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

@Composable fun QuickCommandsSheet(c: Controller, s: Server, login: String,
  run: (String)->Unit, close: ()->Unit) {
  // Holds the shortcut waiting for confirmation, and null means no dialog is showing. Both the
  // built-in and the own entries are handed this state.
  val confirm = remember { mutableStateOf<QuickCmd?>(null) }
  val adding = remember { mutableStateOf(false) }
  val builtIn = QuickCommands.forLogin(login)
  // Own commands are stored per server and tagged with the login they were added under, so a
  // shortcut added as root does not appear for another login.
  val mine = s.quickCommands.filter { it.login == login }
  LpSheet(title = "Quick commands", sub = "Logged in as " + login, onClose = close,
    icon = LpIcons.terminal) {
    // groupBy keeps groups in the order they first appear, so for a non-root login the cards read
    // Server, Apps, Updates and backups, then Access.
    builtIn.groupBy { it.group }.forEach { (g, items) ->
      PageCard(LpIcons.terminal, g) { QuickCommandsItemsContent(items, close, run, confirm).invoke(this) }
    }
    if (mine.isNotEmpty()) {
      PageCard(LpIcons.user, "Your own") { QuickCommandEntries(mine, login, confirm, c, s) }
    }
    ButtonRow(listOf(Btn("Add a command", LpIcons.plus, onClick = { adding.value = true })))
  }
  // The DANGER kind changes the button's words, icon and style. Running clears the dialog and
  // closes the sheet before calling run. When warn is null, the body falls back to the about text.
  confirm.value?.let { q ->
    LpDialog(q.label + "?", { confirm.value = null },
      confirm = {
        PillButton(if (q.kind == QcKind.DANGER) "Restart server" else "Run it",
          if (q.kind == QcKind.DANGER) LpIcons.power else LpIcons.check,
          { confirm.value = null; close(); run(q.command) }, style =
            if (q.kind == QcKind.DANGER) PillStyle.DANGER else PillStyle.POSITIVE)
      }) { Facts(q.warn ?: q.about, LpIcons.terminal) }
  }
  // The two fields are remembered inside this branch, so they leave the composition when the
  // dialog closes and start empty the next time it opens.
  if (adding.value) {
    val label = remember { androidx.compose.runtime.mutableStateOf("") }
    val cmd = remember { androidx.compose.runtime.mutableStateOf("") }
    // Save is enabled only when both fields hold more than whitespace. It trims them, keeps at
    // most 40 characters of the name and 300 of the command, and appends to the list without
    // checking for duplicates.
    LpDialog("Add a command", { adding.value = false },
      confirm = {
        PillButton("Save", LpIcons.check,
          { save(c, s, s.quickCommands + QuickCommand(label.value.trim().take(40),
            cmd.value.trim().take(300), login)); adding.value = false },
          enabled = label.value.isNotBlank() && cmd.value.isNotBlank())
      }) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Fact("For the " + login + " login on " + s.name, LpIcons.terminal)
        Fact("It is saved with this server", LpIcons.check)
        LpField("Name", label.value, { label.value = it }, placeholder = "Disk space")
        LpField("Command", cmd.value, { cmd.value = it }, placeholder = "df -h /")
      }
    }
  }
}

/**
 * Looks the server up by id in the controller's list; if it is no longer there, nothing is
 * written. Otherwise the entry is replaced by a copy with the new list before c.save runs, so the
 * save sees the change.
 */
internal fun save(c: Controller, s: Server, list: List<QuickCommand>) {
  val i = c.servers.indexOfFirst { it.id == s.id }
  if (i < 0) return
  c.servers[i] = c.servers[i].copy(quickCommands = list)
  c.save()
}
