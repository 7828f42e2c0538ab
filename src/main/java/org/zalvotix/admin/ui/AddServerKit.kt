/*
 * Reusable Compose rows, a progress bar and a confirm sheet for a multi-step picking flow.
 * ChoiceRow is a tappable option with an optional radio mark, and it can split its tap target
 * between opening details and picking. DoneRow uses the same layout but cannot be tapped and shows
 * progress or completion instead. NamedStepBar draws a one-based current step as pegs with labels
 * underneath, and ConfirmSheet puts a message and a yes/no pair of buttons into LpSheet.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A selectable choice row — glyph lead, title+line+tag-chips, trailing radio mark (or chevron).
 * Uses LpIcons.arrowRight for the chevron trailing glyph when selected == null.
 */
@Composable
fun ChoiceRow(
  icon: ImageVector?,
  title: String,
  line: String?,
  selected: Boolean? = null,
  tags: List<Pair<String, Color>> = emptyList(),
  tint: Color = Lp.cyan,
  lead: (@Composable () -> Unit)? = null,
  flag: String? = null,
  tone: TileTone? = null,
  onDetails: (() -> Unit)? = null,
  onClick: () -> Unit,
) {
  // The radio role applies only when there is a selection state and no details action; with
  // details, the row acts as a plain button and the radio role moves to the trailing box.
  val role = if (selected != null && onDetails == null) Role.RadioButton else Role.Button
  // When there is no details action, the label stays null and the default click label applies.
  val actLabel = if (onDetails != null) "Details" else null
  // With a details action the whole row opens details; picking moves to the trailing radio.
  val openAll = onDetails ?: onClick
  // darkBox receives selected == true, so a null or false selection both draw the unselected look.
  Row(
    Modifier.fillMaxWidth().darkBox(selected == true)
      .clickable(onClickLabel = actLabel, role = role, onClick = openAll)
      .heightIn(min = 64.dp)
      .padding(horizontal = 12.dp, vertical = 11.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A custom lead takes priority over the icon, and a tone, when given, replaces the tint
    // through toneTint.
    if (lead != null) lead() else if (icon != null) IconBadge(icon, if (tone != null) toneTint(tone) else tint, 36.dp)
    // The gap is added only when something sits on the lead side, so text starts flush at the
    // padding otherwise.
    if (lead != null || icon != null) Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = title,
          color = Lp.strong,
          fontSize = 15.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = 20.sp,
        )
        // The flag is drawn only for codes that Flags.has accepts; any other code is dropped
        // without a placeholder.
        if (flag != null && Flags.has(flag)) {
          Spacer(Modifier.width(8.dp))
          CountryFlag(flag, height = 14.dp, label = "Based in $flag")
        }
      }
      // A null or blank line draws nothing, so no spacedBy gap is spent on empty text.
      if (!line.isNullOrBlank()) Text(
        text = line,
        color = Lp.muted,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
      )
      if (tags.isNotEmpty()) {
        Spacer(Modifier.height(3.dp))
        TagLine(tags)
      }
    }
    Spacer(Modifier.width(10.dp))
    // For example, with selected = false and onDetails set, tapping the body calls onDetails,
    // while only the 44dp box on the right calls onClick.
    when {
      selected == null -> Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.muted)
      // The 44dp box gives a minimum touch target, and clipping it before clickable keeps the
      // ripple round, since 22dp is half of 44.
      onDetails != null -> Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(22.dp))
          .clickable(onClickLabel = "Pick $title", role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
      ) {
        RadioMark(selected)
      }
      else -> RadioMark(selected)
    }
  }
}

/** A fold/unfold toggle — a rounded link with a chevron. */
@Composable
fun FoldLink(text: String, open: Boolean, onToggle: () -> Unit) {
  // The whole width is tappable, with at least 44dp of height for touch.
  Row(
    Modifier.fillMaxWidth()
      .clip(RoundedCornerShape(10.dp))
      .clickable(enabled = true, role = Role.Button, onClick = onToggle)
      .heightIn(min = 44.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center,
  ) {
    Text(text, color = Lp.cyan, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.width(4.dp))
    // The chevron points up while the section is open, which hints that tapping will fold it.
    Icon(if (open) LpIcons.chevronUp else LpIcons.chevronDown, null, Modifier.size(18.dp), tint = Lp.cyan)
  }
}

/** A finished/status row — a dark tile with an icon, bold title, subtitle and tags; green = done, cyan = in progress. */
@Composable
fun DoneRow(icon: ImageVector, title: String, line: String?, tags: List<Pair<String, Color>> = emptyList(), done: Boolean = true) {
  // The layout matches ChoiceRow but has no click handler, so the row only shows status.
  Row(
    Modifier.fillMaxWidth().darkBox().heightIn(min = 64.dp).padding(horizontal = 12.dp, vertical = 11.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconBadge(icon, if (done) Lp.green else Lp.cyan, 36.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(
        text = title,
        color = Lp.strong,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp,
      )
      if (!line.isNullOrBlank()) Text(
        text = line,
        color = Lp.muted,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
      )
      if (tags.isNotEmpty()) {
        Spacer(Modifier.height(3.dp))
        TagLine(tags)
      }
    }
    Spacer(Modifier.width(10.dp))
    // While done is false, nothing follows the spacer, so in-progress rows end blank.
    if (done) Icon(LpIcons.check, "Done", Modifier.size(20.dp), tint = Lp.green)
  }
}

/** The labeled horizontal step bar — rounded pegs with short labels; passed = green, current = cyan. */
@Composable
fun NamedStepBar(names: List<String>, at: Int, modifier: Modifier = Modifier) {
  Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
      // at is one-based, so pegs before index at-1 are green, index at-1 is cyan, and the rest are
      // faint. With four names and at = 2, index 0 is green, index 1 is cyan, and indexes 2 and 3
      // are faint. With at = 0 every peg is faint, and with at past the end every peg is green.
      names.forEachIndexed { i, _ ->
        Box(
          Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(50)).background(
            when {
              i < at - 1 -> Lp.green
              i == at - 1 -> Lp.cyan
              else -> Lp.faint.copy(alpha = 0.3f)
            }
          ),
        )
      }
    }
    // Labels use the same weights and spacing as the pegs, so each label centres under its own peg
    // and is cut to one line.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
      names.forEachIndexed { i, n ->
        Text(
          text = n,
          modifier = Modifier.weight(1f),
          color = if (i == at - 1) Lp.strong else Lp.faint,
          fontSize = 10.5.sp,
          fontWeight = if (i == at - 1) FontWeight.Bold else FontWeight.Normal,
          textAlign = TextAlign.Center,
          maxLines = 1,
        )
      }
    }
  }
}

/** A confirm/choice sheet — the shared [LpSheet] with a message line and stacked buttons. */
@Composable
fun ConfirmSheet(
  title: String, line: String, yes: String, no: String,
  onYes: () -> Unit, onNo: () -> Unit, danger: Boolean = false,
  icon: ImageVector? = LpIcons.alert, extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
  // onNo is passed to LpSheet as well as to the no button.
  LpSheet(title, null, onNo, icon = icon, footer = {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
      // Setting danger swaps the check icon and positive style for the trash icon and danger
      // style, while the no button always stays outlined.
      PillButton(yes, if (danger) LpIcons.trash else LpIcons.check, onYes, Modifier.fillMaxWidth(), if (danger) PillStyle.DANGER else PillStyle.POSITIVE)
      PillButton(no, LpIcons.arrowLeft, onNo, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
  }) {
    // danger also passes red as the tone colour to Facts.
    Facts(line, null, tone = if (danger) Lp.red else null)
    // Extra content follows the message inside the sheet body's ColumnScope.
    if (extra != null) extra()
  }
}
