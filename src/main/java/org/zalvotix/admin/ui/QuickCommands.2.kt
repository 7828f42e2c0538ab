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

@Composable fun QuickCommandsSheet(c: Controller, s: Server, login: String,
  run: (String)->Unit, close: ()->Unit) {
  val confirm = remember { mutableStateOf<QuickCmd?>(null) }
  val adding = remember { mutableStateOf(false) }
  val builtIn = QuickCommands.forLogin(login)
  // Only commands saved for this login are shown.
  val mine = s.quickCommands.filter { it.login == login }
  LpSheet(title = "Quick commands", subtitle = "Logged in as " + login, onClose = close,
    icon = LpIcons.terminal) {
    builtIn.groupBy { it.group }.forEach { (g, items) ->
      PageCard(LpIcons.terminal, g) { QuickCommandGroup(items, close, run, confirm) }
    }
    if (mine.isNotEmpty()) {
      PageCard(LpIcons.user, "Your own") { OwnCommands(mine, login, confirm, c, s) }
    }
    ButtonRow(listOf(Btn("Add a command", LpIcons.plus, onClick = { adding.value = true })))
  }
  // The chosen command runs only after this dialog is confirmed. Confirming closes the sheet
  // before the command runs.
  confirm.value?.let { q ->
    LpDialog(q.label + "?", { confirm.value = null },
      actions = {
        PillButton(if (q.kind == QcKind.DANGER) "Restart server" else "Run it",
          if (q.kind == QcKind.DANGER) LpIcons.power else LpIcons.check,
          { confirm.value = null; close(); run(q.command) }, style =
            if (q.kind == QcKind.DANGER) PillStyle.DANGER else PillStyle.POSITIVE)
      }) { Facts(q.warn ?: q.about, LpIcons.terminal) }
  }
  if (adding.value) {
    // These fields are remembered inside the branch, so they are forgotten when the dialog closes
    // and start empty each time it opens.
    val label = remember { androidx.compose.runtime.mutableStateOf("") }
    val cmd = remember { androidx.compose.runtime.mutableStateOf("") }
    // Save is enabled only when both fields are non-blank, and it stores the name trimmed to 40
    // characters and the command to 300.
    LpDialog("Add a command", { adding.value = false },
      actions = {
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
 * The server is found by id. If it is no longer listed, nothing is saved.
 */
private fun save(c: Controller, s: Server, list: List<QuickCommand>) {
  val i = c.servers.indexOfFirst { it.id == s.id }
  if (i < 0) return
  c.servers[i] = c.servers[i].copy(quickCommands = list)
  c.save()
}
