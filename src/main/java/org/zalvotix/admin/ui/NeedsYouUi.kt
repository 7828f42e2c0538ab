/*
 * Draws the places where pending work is shown: a coloured status circle per server, a summary
 * card that opens the full list, and a screen of pending items grouped by server. All three get
 * their data from NeedsYou, which turns the Controller's state into rows, circle states, counts
 * and wording. StatusCircle also asks c.busyVerb, and a busy server overrides the circle's colour,
 * spoken label and content. Taps go back through NeedsYou.openCircle, c.openNeeds, c.goBack or a
 * row's own go action. centred gives the round badges one shared text style, so figures and glyphs
 * sit in the middle.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// ---- The icon

/** The coloured status circle of a server. Carries its summary as its accessibility label. */
@androidx.compose.runtime.Composable
fun StatusCircle(c: Controller, s: Server, size: Dp = 24.dp) {
    // k carries the circle state and, for amber and orange, the count of things to do.
    val k = NeedsYou.circle(c, s)
    // A non-null busy verb wins over every state: the tint becomes cyan, the verb becomes the
    // spoken label and a loading dot replaces the glyph.
    val verb = c.busyVerb(s)
    val tint = when {
        verb != null -> Lp.cyan
        k.state == CircleState.GREEN -> Lp.green
        k.state == CircleState.AMBER -> Lp.amber
        k.state == CircleState.ORANGE -> Lp.orange
        k.state == CircleState.RED -> Lp.red
        else -> Lp.faint
    }
    // What a screen reader says about it.
    val words = verb ?: when (k.state) {
        CircleState.GREEN -> "All set up, nothing to do"
        CircleState.AMBER, CircleState.ORANGE -> NeedsYou.summary(k.count)
        CircleState.RED -> "A problem needs you"
        CircleState.NONE -> "Not checked yet"
    }

    // The clip comes before the background and the click, so the gradient and the press ripple
    // stay round. The gradient runs from the tint at the top to each channel times 0.68 at the
    // bottom, with full alpha. For example, a channel at 1.0 ends at 0.68.
    Box(modifier = Modifier.size(size).clip(CircleShape)
        .background(androidx.compose.ui.graphics.Brush.verticalGradient(
            listOf(tint, androidx.compose.ui.graphics.Color(
                tint.red * 0.68f, tint.green * 0.68f, tint.blue * 0.68f, 1f))))
        .clickable(
            onClickLabel = if (k.state == CircleState.GREEN) "Open the server" else "Show what needs you",
            role = Role.Button,
            onClick = { NeedsYou.openCircle(c, s) })
        .semantics { contentDescription = words },
        contentAlignment = Alignment.Center)
    {
        if (verb != null) {
            LoadingDot(size = size * 0.6f)
        } else when (k.state) {
            CircleState.GREEN -> Icon(LpIcons.check, null, Modifier.size(size * 0.62f),
                Color.White)
            CircleState.RED -> Text("!", color = Color.White,
                fontSize = (size.value * 0.58f).sp,
                fontWeight = FontWeight.Bold, maxLines = 1, style = centred((size.value * 0.58f).sp))
            // Counts above 9 show as "9+", so the text still fits the circle, for example 12 shows
            // as "9+". Digits use 0.52 of the size, a little smaller than the 0.58 used for "!".
            // Amber and orange draw the same content and differ only in tint.
            CircleState.AMBER ->
                Text(if (k.count > 9) "9+" else "${k.count}", color = Color.White,
                    fontSize = (size.value * 0.52f).sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, style = centred((size.value * 0.52f).sp))
            CircleState.ORANGE ->
                Text(if (k.count > 9) "9+" else "${k.count}", color = Color.White,
                    fontSize = (size.value * 0.52f).sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, style = centred((size.value * 0.52f).sp))
            // An unchecked server gets an empty faint circle, and only its spoken label, "Not
            // checked yet", says why.
            CircleState.NONE -> {}
        }
    }
}

// ---- The summary row

/** A card summing up what needs you; tapping it opens the list. */
@androidx.compose.runtime.Composable
fun NeedsSummaryRow(c: Controller, n: Int) {
    // The rows are worked out again each time this card recomposes.
    val rows = NeedsYou.rows(c)
    // worst gives back a colour. That colour tints the icon badge and the count circle. Only
    // Lp.orange picks the wrench icon; every other colour gets the alert icon.
    val tint = NeedsYou.worst(rows)
    LpCard(
        Modifier.clip(Skin.card).clickable(onClickLabel = "Show what needs you", role = Role.Button, onClick = { c.openNeeds() }),
        content = {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                IconBadge(if (tint == Lp.orange) LpIcons.wrench else LpIcons.alert,
                    tint, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(NeedsYou.headline(rows), Modifier.weight(1f), maxLines = 2,
                    style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))

                // The count, on the same colour as the badge.
                Box(Modifier.defaultMinSize(minWidth = 26.dp, minHeight = 26.dp)
                    .clip(CircleShape).background(tint),
                    contentAlignment = Alignment.Center) {
                    // The number shown is the n passed in by the caller, not anything counted here
                    // from rows. The 26 dp minimum keeps a single digit in a circle, and longer
                    // numbers widen it into a pill through the horizontal padding.
                    Text("$n", color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, style = centred(13.sp),
                        modifier = Modifier.padding(horizontal = 6.dp))
                }
                Spacer(Modifier.width(8.dp))

                // A loading dot while refreshing, else an arrow.
                if (c.refreshing) LoadingDot(size = 18.dp)
                else Icon(LpIcons.arrowRight, contentDescription = null, Modifier.size(18.dp),
                    tint = Lp.faint)
            }
        })
}

// ---- The screen itself

/** Everything that needs you, grouped by server, or only for one server when [serverId] is given. */
@androidx.compose.runtime.Composable
fun NeedsYouScreen(c: Controller, serverId: String?) {
    // Read so the screen recomposes when these change.
    c.secretsRev; c.settings

    // The screen always starts from the full row list and then narrows it here when a server id is
    // given.
    val rows = NeedsYou.rows(c)

    val shown = if (serverId == null) rows else rows.filter { it.server.id == serverId }
    // groupBy keeps the groups in the order each server first appears in the rows, so the cards
    // follow the row order.
    val grouped = shown.groupBy { it.server.id }
    // single is looked up in c.servers and is null when no server has that id. In that case the
    // subtitle falls back to the empty or summary wording.
    val single = if (serverId == null) null else c.servers.firstOrNull { it.id == serverId }

    Column(Modifier.fillMaxSize()) {
        Page {
            // The server's name is used whenever one server is shown, even when it has nothing
            // pending.
            val subtitle = when {
                single != null -> single.name
                shown.isEmpty() -> "Nothing right now"
                else -> NeedsYou.summary(shown.sumOf { it.count })
            }
            Header("Needs you", subtitle, { c.goBack() }, LpIcons.alert)
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical =
                                                                               12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // When nothing is pending, only this reassurance card is shown, because grouped is
                // then empty and the loop below adds nothing.
                if (shown.isEmpty()) {
                    LpCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(LpIcons.check, contentDescription = null, Modifier.size(22.dp),
                                tint = Lp.green)
                            Spacer(Modifier.width(12.dp))
                            Text("Everything is set up. There is nothing for you to do.",
                                style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                for ((id, listIn) in grouped) {
                    // first() cannot be reached with an empty list, because groupBy only makes a
                    // group for a key that has at least one row.
                    val s = listIn.first().server
                    LpCard {
                        CardTitle(LpIcons.server, s.name,
                            NeedsYou.summary(listIn.sumOf { it.count }), s)
                        // Only the first row of each card gets first = true, which is passed on to
                        // SRow.
                        listIn.forEachIndexed { i, n ->
                            NeedRowView(i == 0, n)
                        }
                    }
                }
            }
        }
    }
}

/** Text centred on its line: tabular figures, a line height of [size], trimmed at both ends. */
fun centred(size: TextUnit): TextStyle = TextStyle(
    fontFeatureSettings = "tnum",
    lineHeight = size,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** One thing to do on a server: its icon, title and detail, with its button at the end. */
@Composable
private fun NeedRowView(first: Boolean, n: NeedRow) {
    // A row with a button becomes a compact primary pill that runs n.go, and the row itself is
    // then not clickable. A row without a button becomes clickable as a whole and runs n.go.
    // Either way each row has one tap target.
    SRow(
        icon = n.icon, title = n.title, line = n.detail, first = first, tint = n.tint,
        onClick = if (n.button == null) n.go else null,
        chip = n.button?.let { b -> { PillButton(b, null, n.go, Modifier, PillStyle.PRIMARY, compact = true) } },
    )
}
