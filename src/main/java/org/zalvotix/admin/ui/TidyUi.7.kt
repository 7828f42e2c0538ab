package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyRun
import org.zalvotix.admin.app.TidyStepState
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.RunBody(c: Controller, s: Server, v: TidyView, run: TidyRun) {
  val hub = c.tidy
  LpCard {
    // The title and subtitle follow run state: "Tidying…" while running, then "Tidied" or
    // "Stopped" depending on whether a failure was recorded.
    CardTitle(LpIcons.Sparkle, if (run.finished) {
      if (run.failure == null) "Tidied" else "Stopped"
    } else "Tidying…", sub = if (run.finished) {
      null
    } else "You can leave this page",)
    for ((idx, step) in run.steps.withIndex()) {
      val (label, st) = step
      EntryBox(idx == 0) {
        Column {
          Text(
            (when (st) {
                      TidyStepState.Working -> "● "
                      TidyStepState.Done -> "✓ "
                      TidyStepState.Failed -> "✕ "
                      TidyStepState.Skipped -> "– "
                      TidyStepState.Pending -> "○ "
            }) + label, style = LpText.SwitchLabel,
            color = when (st) {
                      TidyStepState.Done -> LookColors.Green
                      TidyStepState.Failed -> LookColors.Red
                      TidyStepState.Working -> accentOn()
                      else -> LookColors.Muted
            },)
        }
      }
    }
  }
  if (run.finished) {
    val ok = run.failure == null
    val bg = if (ok) Lp.Green else Lp.Amber
    Column(iconBoxFill(
      Modifier.fillMaxWidth(),
      bg,
      RoundedCornerShape(22.dp)
    ).padding(16.dp)) {
      Text(if (ok) "Tidied · ${TidyCli.words(run.freed)} freed" else "Tidying stopped",
      modifier = Modifier.semantics { heading() }, color = Lp.Strong, fontSize = 17.sp,
      fontWeight = FontWeight.Bold,)
      Spacer(Modifier.height(2.dp))
      // On failure the reason is followed by how much was freed before stopping, or by "nothing
      // was removed" when freed is zero or less.
      Text(
        if (ok) run.kept else
          "${run.failure ?: ""}" +
            if (run.freed > 0) " · ${TidyCli.words(run.freed)} freed so far" else
              " · nothing was removed", color = chipInk(bg, Look.palette), fontSize = 13.sp,
      )
    }
    if (ok) {
      // The finished run is removed from the per-server map before leaving, so this server does
      // not reopen on a stale result.
      PillButton("Done", LpIcons.Check, { hub.runs.remove(s.id); c.goBack() },
        Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    } else ButtonRow(listOf(
      Btn("Check again", LpIcons.Refresh, PillStyle.PRIMARY) { hub.runs.remove(s.id); hub.check(s) },
      Btn("Done", LpIcons.Check, PillStyle.POSITIVE) { hub.runs.remove(s.id); c.goBack() },
    ))
  }
}

@Composable
private fun Term(lines: List<String>, progress: Float?, note: String) {
  LpCard {
    CardTitle(LpIcons.Terminal, "tidy", sub = note)
    Column(
      iconBoxFill(Modifier.fillMaxWidth(), LookColors.SoftBorder, RoundedCornerShape(20.dp))
        .padding(vertical = 2.dp).padding(14.dp),
    ) {
      // Only the last 30 lines are rendered, so a long log keeps the card a fixed size and always
      // shows the newest output.
      val shown = lines.takeLast(30)
      if (shown.isEmpty()) {
        Text("waiting for the box…", style = LpText.Mono, color = LookColors.Muted)
      } else shown.forEachIndexed { i, ln ->
        Text(
          ln, style = LpText.MonoSm, lineHeight = 17.sp,
          color = when {
            "freed" in ln && ("Reclaimed" in ln || ln.startsWith("===")) -> accentOn()
            // Branch order matters: a "===" line mentioning "freed" takes the accent colour from
            // the earlier check, not the Strong colour below.
            ln.startsWith("< ") || ln.startsWith("> ") -> LookColors.Red
            ln.startsWith("!") -> LookColors.Red
            ln.startsWith("  *") -> LookColors.Amber
            "Tidying" in ln || ln.startsWith("===") -> LookColors.Strong
            else -> LookColors.Muted
          },
        )
        // Gap goes only between lines, so nothing pads below the last line or above the progress
        // bar.
        if (i < shown.lastIndex) Spacer(Modifier.height(2.dp))
      }
      if (progress != null) TermBar(progress, Modifier.padding(top = 12.dp))
    }
  }
}

@Composable
private fun Advanced(c: Controller, s: Server, v: TidyView) {
  LpCard {
    CardTitle(LpIcons.Terminal, "Run a command", sub = "advanced")
    Text("tidy <command>", style = LpText.Title, color = LookColors.Strong)
    Text("A raw line passed straight to the tidy automation on the box.",
      style = LpText.Note, color = LookColors.Muted)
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
      decorationBox = { inner -> Field { if (v.advancedCmd.isEmpty()) Text("e.g. check", style = cmd.merge(color = LookColors.Faint)); inner() } },
    )
    Spacer(Modifier.height(12.dp))
    // The trimmed command is sent only when non-empty, and the button is disabled for blank input,
    // so whitespace never reaches the box.
    PillButton("Run", LpIcons.Sparkle, onClick = { c.safetyClick(s) { v.advancedCmd.trim().takeIf { it.isNotEmpty() }?.let { c.tidy.advanced(s, it) } } }, enabled = v.advancedCmd.isNotBlank())
  }
}
