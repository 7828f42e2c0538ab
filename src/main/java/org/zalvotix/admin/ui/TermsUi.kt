package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Terms
import org.zalvotix.admin.brand.Brand
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.draw.clip

// Icon and tile tone per entry of Terms.BLOCKS, matched by position.
private val blockLook = listOf(
    LpIcons.folder    to TileTone.BLUE,
    LpIcons.wrench    to TileTone.BLUE,
    LpIcons.alert     to TileTone.RED,
    LpIcons.cloud     to TileTone.GREEN,
)

// Head-card lines in the same style, 3 lines = 3 icons, matched by position.
val welcomeLook = listOf(
    LpIcons.lock    to TileTone.GREEN,
    LpIcons.wrench  to TileTone.BLUE,
    LpIcons.drive   to TileTone.AMBER,
)

// The agree-line with the link words set in bold.
private val agreeWords: AnnotatedString = buildAnnotatedString {
    // Built once at file level; only the two link words are bold, the rest keeps the default
    // weight.
    append("I agree to the ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Terms of use") }
    append(" and ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Privacy") }
}

/**
 * The legal text as a sheet.
 * - with [onAgree]: an "I agree" footer calls it and closes the sheet.
 * - without [onAgree]: no footer, reading only.
 */
@Composable
fun TermsSheet(onClose: () -> Unit, onAgree: (() -> Unit)? = null) {
    // The controller may be absent; the link rows then do nothing when tapped.
    val c = LocalController.current
    // A null footer leaves the sheet without a footer, so it is reading only.
    val agree: (@Composable () -> Unit)? = if (onAgree != null) {
        {
            PrimaryButton(
                "I agree", LpIcons.check,
                onClick = { onAgree(); onClose() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    } else null
    LpSheet(
        title = "Terms of use",
        sub = "Version 1 · 6 November 2026",
        onClose = onClose,
        icon = LpIcons.file,
        footer = agree,
    ) {
        // Own column for the gap between the rows.
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // The blocks in fixed order, each with its icon + tone.
            Terms.BLOCKS.forEachIndexed { i, block ->
                TopicBlock(block.first, block.second, blockLook[i].first, tone = blockLook[i].second)
            }
            // Links to the full texts at the end.
            LinkRow(LpIcons.file, "Full legal text", true) {
                c?.openUrl("https://project.example/terms", false)
            }
            LinkRow(LpIcons.shield, "Privacy", true) {
                c?.openUrl("https://project.example/privacy/", false)
            }
        }
    }
}

/** The 3 head-card lines as coloured topic blocks. Same style as the legal text. */
@Composable
fun WelcomeLines() {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // WELCOME_LINES is matched to welcomeLook by index, so it may hold at most three entries
        // or the lookup throws.
        Terms.WELCOME_LINES.forEachIndexed { i, t ->
            TopicBlock(t.first, t.second, welcomeLook[i].first, tone = welcomeLook[i].second)
        }
    }
}

/** "Read the full terms" row. [onAgree] is passed on to the sheet's agree button. */
@Composable
fun ReadTermsRow(onAgree: (() -> Unit)? = null) {
    // The sheet stays open while this is true; its onClose resets it.
    var read by remember { mutableStateOf(false) }
    LinkRow(LpIcons.file, "Read the full terms") { read = true }
    if (read) TermsSheet(onClose = { read = false }, onAgree = onAgree)
}

/**
 * The "I agree" box of the welcome card with the start button.
 * The box is only shown while the terms still need to be accepted.
 */
@Composable
fun WelcomeAgree(c: Controller, modifier: Modifier = Modifier, onStart: () -> Unit) {
    // The tick is read from WelcomeTick, not remembered here, so it is kept outside this
    // composable.
    val agreed = WelcomeTick.agreed
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // When no agreement is needed the box is hidden and the button below is enabled regardless
        // of the tick.
        if (c.termsNeeded) {
            AgreeBox(agreed, agreeWords) { WelcomeTick.agreed = it }
        }
        // Only enabled once agreed, or when no agreement is needed.
        PrimaryButton(
            "Get started", LpIcons.arrowRight,
            onClick = { c.acceptTerms(); onStart() },
            modifier = Modifier.fillMaxWidth(),
            enabled = agreed || !c.termsNeeded,
        )
    }
}

/**
 * The terms as their own full screen.
 * Two cases, from termsAccepted:
 *  - first agreement (0): the welcome lines.
 *  - accepted before: the terms were updated, the changed lines are shown
 *    (the welcome lines if there are none).
 */
@Composable
fun TermsGate(c: Controller) {
    // The tick lives only in this composition and starts unticked; nothing is stored until
    // acceptTerms runs.
    var agreed by remember { mutableStateOf(false) }
    // Zero means the terms were never accepted, so any other value marks this screen as an update
    // of earlier terms.
    val updated = c.settings.termsAccepted != 0

    // Full-screen cover over whatever is behind it.
    Box(
        Modifier.fillMaxSize().background(Look.palette.bg1).clickable(enabled = false) {},
        contentAlignment = Alignment.TopCenter,
    ) {
        // Column inside, so the scroll area can take the remaining height via weight.
        Column(Modifier.widthIn(max = PageMax).fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // One scroll state drives the fade, the scrolling and the scrollbar, so all three stay in
        // step.
        val scroll = rememberScrollState()
        // Scroll area with its scrollbar.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().scrollFade(scroll).verticalScroll(scroll)
                    .padding(start = Spacing.pagePadding, top = 24.dp, end = Spacing.pagePadding, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                LpCard() {
                    CardTitle(
                        LpIcons.file,
                        title = if (updated) "We've updated the terms" else "Terms of use",
                        sub = "Version 1 · 6 November 2026",
                    )
                    // Changed lines on update, otherwise the welcome lines; the first entry is highlighted.
                    if (updated && Terms.WHAT_CHANGED.isNotEmpty()) {
                        // Only the first changed line is highlighted as the primary entry.
                        Terms.WHAT_CHANGED.forEachIndexed { i, t ->
                            EntryBox() { changedLine(t) }
                        }
                    } else {
                        Terms.WELCOME_LINES.forEachIndexed { i, t ->
                            EntryBox() { welcomeLine(i, t) }
                        }
                    }
                    // Controls whether the terms sheet is shown; closing the sheet resets it.
                    var read by remember { mutableStateOf(false) }
                    EntryBox(
                        modifier = Modifier.clickable(
                            onClickLabel = "Read the full terms",
                            role = Role.Button,
                        ) { read = true },
                    ) { readTermsLabel() }
                    // Agreeing in the sheet only ticks the box here; the terms are accepted only
                    // once Continue is pressed.
                    if (read) TermsSheet(onClose = { read = false }, onAgree = { agreed = true })
                    // Agree as a tick box.
                    EntryBox(
                        modifier = Modifier.clickable(
                            onClickLabel = if (agreed) "Untick" else "Tick",
                            role = Role.Checkbox,
                        ) { agreed = !agreed },
                    ) { agreedLabel(updated) { agreed } }
                    VSpace(16)
                    // Continue, only active once agreed.
                    PillButton("Continue", LpIcons.arrowRight, { c.acceptTerms() }, Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE, enabled = agreed)
                }
            }
            // Placed after the scroll column in the same Box, so the scrollbar is drawn on top of
            // the content.
            ScrollbarFor(scroll)
        }
        }
    }
}

/** Head card of the welcome screen. */
@Composable
fun WelcomeCard() {
    PageHero(
        LpIcons.home,
        "Welcome to ${Brand.name}",
        "Your own servers, apps and backups.\nBefore you start, three things to know.",
        centered = true,
    )
}

/** One changed line, in bold. */
@Composable
private fun changedLine(t: String) {
    // Long lines are cut after two lines with an ellipsis.
    Text(t, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Look.palette.ink,
        maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Label of the "Read the full terms" entry. */
@Composable
private fun readTermsLabel() {
    SelectableEntryLabel(
        title = "Read the full terms",
        detail = "Scan before you agree",
        icon = LpIcons.file,
    )
}

/** Label of the tick box; marked in the danger colour when the terms were updated. */
@Composable
private fun agreedLabel(updated: Boolean, checked: () -> Boolean) {
    // With no update, the colour and icon are null and the label keeps its default look.
    SelectableEntryLabel(
        title = if (updated) "I agree to the updated terms" else "I agree to the terms",
        color = Look.palette.red.takeIf { updated },
        detail = if (updated) "Required to keep using the app" else "Required to use the app",
        editable = false,
        icon = LpIcons.alert.takeIf { updated },
        iconColor = Look.palette.red.takeIf { updated },
        trailingCheck = true,
        checked = checked(),
    )
}

/** One welcome line as an entry label. */
@Composable
private fun welcomeLine(i: Int, t: Pair<String, String>) {
    SelectableEntryLabel(t.first, t.second)
}

/**
 * The label of a welcome entry: an optional [icon], the [title] (in [color], ink by default) and
 * a [detail] line. While [editable] the words can be selected; [trailingCheck] ends the label in
 * a tick box showing [checked].
 */
@Composable
private fun SelectableEntryLabel(
    title: String,
    detail: String,
    icon: ImageVector? = null,
    color: Color? = null,
    editable: Boolean = true,
    iconColor: Color? = null,
    trailingCheck: Boolean = false,
    checked: Boolean = false,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = iconColor ?: Lp.cyan)
            Spacer(Modifier.width(12.dp))
        }
        val words: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = color ?: Lp.ink, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(detail, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Box(Modifier.weight(1f)) { if (editable) SelectionContainer { words() } else words() }
        if (trailingCheck) {
            Spacer(Modifier.width(12.dp))
            LpCheckbox(checked)
        }
    }
}

/** The "I agree" tick box with its [words]; a tap anywhere on it flips the tick. */
@Composable
private fun AgreeBox(agreed: Boolean, words: AnnotatedString, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Skin.panel)
            .toggleable(agreed, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LpCheckbox(agreed)
        Spacer(Modifier.width(8.dp))
        Text(words, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
