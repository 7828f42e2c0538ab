// Advanced, moved as written from TidyUi.kt, stays out of the build: it passes a raw typed line to the tidy
// automation on the box (TidyHub.advanced, behind Controller.safetyClick), and no raw-command path exists here:
// TidyCli sends only its own checked argument lists. Its field also takes v.advancedCmd.mono() as both the field's
// value and its text style (no type is both), TidyView is read-only and has no advancedCmd, and noAutocorrect and a
// Field { } slot exist nowhere. Nothing calls it and the tidy page has no place for it. It uses TidyUi.kt's private
// accentOn; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyHub
import org.zalvotix.admin.app.TidyPhase
import org.zalvotix.admin.app.TidyPlan
import org.zalvotix.admin.app.TidyRun
import org.zalvotix.admin.app.TidyStepState
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

@Composable
private fun Advanced(c: Controller, s: Server, v: TidyView) {
  LpCard {
    CardTitle(LpIcons.terminal, "Run a command", sub = "advanced")
    Text("tidy <command>", style = LpText.Title, color = Lp.Strong)
    Text("A raw line passed straight to the tidy automation on the box.",
      style = LpText.Note, color = Lp.Muted)
    Spacer(Modifier.height(12.dp))
    val cmd = v.advancedCmd.mono()
    BasicTextField(
      cmd,
      { v.advancedCmd = it.text },
      singleLine = true,
      textStyle = TextStyle.Default.copy(cmd.color, cmd.fontSize, cmd.fontWeight, cmd.textAlign),
      keyboardOptions = noAutocorrect,
      cursorBrush = SolidColor(accentOn()),
      modifier = Modifier.fillMaxWidth(),
      decorationBox = { inner -> Field { if (v.advancedCmd.isEmpty()) Text("e.g. check", style = cmd.merge(color = Lp.Faint)); inner() } },
    )
    Spacer(Modifier.height(12.dp))
    // The trimmed command is sent only when non-empty, and the button is disabled for blank input,
    // so whitespace never reaches the box.
    PillButton("Run", LpIcons.sparkle, onClick = { c.safetyClick(s) { v.advancedCmd.trim().takeIf { it.isNotEmpty() }?.let { c.tidy.advanced(s, it) } } }, enabled = v.advancedCmd.isNotBlank())
  }
}
