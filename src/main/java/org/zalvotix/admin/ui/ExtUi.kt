package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.api.EditionCard
import org.zalvotix.admin.api.ExtAction
import org.zalvotix.admin.api.ExtCard
import org.zalvotix.admin.api.ExtDanger
import org.zalvotix.admin.api.ExtPage
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.api.ExtSettingsSection
import org.zalvotix.admin.api.ExtTone
import org.zalvotix.admin.api.ExtWhere
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/*
 * Where registered extensions reach the UI: their own pages, per-server tabs
 * with actions, cards on the server overview, a pages card on Home and
 * settings sections. An extension that registers nothing renders nothing here.
 */

/** Prefix that marks a settings page key as an extension's section. */
const val EXT_PAGE_PREFIX = "ext:"

/**
 * This when has no else branch. A new ExtTone value will not compile until it gets a colour here.
 */
fun extToneColor(t: ExtTone): Color = when (t) {
    ExtTone.GOOD -> Lp.green
    ExtTone.WARN -> Lp.amber
    ExtTone.BAD -> Lp.red
    ExtTone.INFO -> Lp.cyan
}

// ============ Pages ============

/** Full page of a registered extension, or a notice when it isn't registered. */
@Composable
fun ExtPageScreen(c: Controller, s: Screen.Ext) {
    // A null page means the id isn't registered. The header then falls back to a fixed title and
    // the grid icon, and the body shows the notice.
    val page = c.ext.page(s.id)
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                page?.title ?: "Page not found",
                page?.sub?.takeIf { it.isNotBlank() },
                onBack = { c.goBack() },
                icon = page?.icon ?: LpIcons.grid
            )
            // The weight gives this column the height left below the header, so only the body
            // scrolls.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (page != null) {
                    // One context per page id and argument, kept across recompositions.
                    val ctx = remember(s.id, s.arg) { c.ext.context(null, s.arg) }
                    page.content(this, ctx)
                } else {
                    EditionCard {
                        Text("It's no longer available — its extension was switched off.")
                    }
                }
            }
        }
    }
}

// ============ Server tab ============

/** Extension tab content, then its actions card when it has any. */
@Composable
fun ColumnScope.ExtTabBody(c: Controller, s: Server, tab: ExtServerTab) {
    val server = c.ext.view(s)
    // Keyed on the server id only. A new Server object with the same id keeps the context built
    // from the first one, while view(s) above is rebuilt on every recomposition.
    val ctx = remember(s.id) { c.ext.context(s) }
    tab.content(this, server, ctx)
    val acts = c.ext.actionsFor(s, tab.actions)
    if (acts.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.bolt, "Actions", "Each one asks first")
            ExtActionRows(c, s, acts)
        }
    }
}

/** Action buttons rendered as [NavRow]s — icon, label, one tap asks for confirmation. */
@Composable
fun ExtActionRows(c: Controller, s: Server, actions: List<ExtAction>) {
    // Only the first row gets first = true.
    actions.forEachIndexed { i, a ->
        NavRow(
            a.icon ?: if (a.danger == ExtDanger.DANGER) LpIcons.warn else LpIcons.bolt,
            a.label,
            a.about.takeIf { it.isNotBlank() },
            { c.ext.ask(s, a) },
            first = i == 0,
            tint = if (a.danger == ExtDanger.DANGER) Lp.red else Lp.cyan
        )
    }
}

// ============ Action confirm modal ============

/** Confirmation dialog for the extension action waiting to run, if any. */
@Composable
fun ExtActionDialog(c: Controller) {
    // With nothing waiting to run, no dialog is drawn.
    val q = c.ext.asking ?: return
    val a = q.action
    // Danger switches the button text, icon and style together.
    val danger = a.danger == ExtDanger.DANGER
    LpDialog(
        title = "${a.label}?",
        onDismiss = { c.ext.cancelAsk() },
        confirm = {
            PillButton(
                if (danger) "Run it anyway" else "Run it",
                if (danger) LpIcons.warn else LpIcons.check,
                { c.ext.confirmAsk() },
                style = if (danger) PillStyle.DANGER else PillStyle.POSITIVE
            )
        }
    ) {
        // A blank about falls back to a generic line naming the server.
        Facts(
            a.about.ifBlank { "This runs a command on ${q.server.name}." },
            LpIcons.terminal
        )
        EntryBox() {
            Text(
                "Runs on ${q.server.name}.",
                color = Lp.muted,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                a.command,
                color = Lp.strong,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// ============ Overview + Home ============

/** Cards extensions put on this server's Overview. */
@Composable
fun ExtOverviewCards(c: Controller, s: Server) {
    // key(card.id) keeps each card's remembered context with that card when cards are added,
    // removed or reordered.
    c.ext.cardsFor(ExtWhere.SERVER_OVERVIEW, s).forEach { card ->
        key(card.id) { ExtCardView(c, card, s) }
    }
}

/** Small top-level navigation card, one row per top page; nothing when there are none. */
@Composable
fun ExtPagesCard(c: Controller) {
    val pages = c.ext.topPages()
    // Returning here means Home shows no empty card when no top pages exist.
    if (pages.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.grid, "More from ${Brand.shortName}")
        pages.forEachIndexed { i, p ->
            NavRow(p.icon, p.title, p.sub.takeIf { it.isNotBlank() }, { c.openExt(p.id) }, first = i == 0)
        }
    }
}

@Composable
fun ExtCardView(c: Controller, card: ExtCard, s: Server?) {
    // A null server gives a server-less context and skips the action rows below.
    val ctx = remember(s?.id, card.id) { c.ext.context(s) }
    LpCard {
        if (card.title != null) {
            CardTitle(card.icon ?: LpIcons.grid, card.title, card.sub)
            VSpace(8)
        }
        card.content(this, ctx)
        // actionsFor and ask both take a server, so cards without one never show actions.
        if (s != null) {
            val acts = c.ext.actionsFor(s, card.actions)
            if (acts.isNotEmpty()) {
                VSpace(8)
                ExtActionRows(c, s, acts)
            }
        }
    }
}

// ============ Desktop rail ============

/** Rail row for one extension page, tinted cyan while that page is open. */
@Composable
fun ExtRailRow(c: Controller, p: ExtPage) {
    // Active only while the current screen is an extension page with this same id.
    val active = (c.screen as? Screen.Ext)?.id == p.id
    Row(
        Modifier.fillMaxWidth().clickable { c.openExt(p.id) }
            .then(if (active) Modifier.background(Lp.cyanSoft) else Modifier)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(p.icon, null, Modifier.size(20.dp), tint = if (active) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(12.dp))
        Text(
            p.title, Modifier.weight(1f), maxLines = 1,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)
        )
    }
}

// ============ Server tab rows ============

/** One extension tab row: badge, title, sub, first chip as a [Tag] and an arrow;
 *  compact rows drop the sub and arrow and shorten the chip. */
@Composable
fun ExtTabRow(c: Controller, s: Server, tab: ExtServerTab, compact: Boolean) {
    val active = c.extTab == tab.id
    // Only the first chip is shown. Any further chips are ignored.
    val chip = c.ext.chipsFor(s, tab.id).firstOrNull()
    Row(Modifier.heightIn(min = 34.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(tab.icon, if (active) Lp.accent else Lp.cyan, size = if (compact) 28.dp else 34.dp)
        Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                tab.title,
                style = (if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge)
                    .copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Compact rows never show the sub, and neither do rows whose sub is blank.
            if (!compact && tab.sub.isNotBlank()) {
                Text(
                    tab.sub, color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Only the first word of the chip text is tested. "3 updates" shows "3", "Down" and "12a"
        // show "!". An empty text, or one that starts with a space, gives an empty first word.
        // That word passes the all-digits test, so the tag is empty.
        if (chip != null) {
            Spacer(Modifier.width(6.dp))
            // Compact rows keep only a leading number, else just "!".
            Tag(if (compact) chip.text.substringBefore(' ').let { n -> if (n.all { it.isDigit() }) n else "!" } else chip.text,
                extToneColor(chip.tone))
        }
        // The trailing arrow appears only in full rows.
        if (!compact) {
            Spacer(Modifier.width(8.dp))
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    }
}

/** One card per tab group; the open tab gets an accent border, tapping a tab hands it to [pick]. */
@Composable
fun ExtTabCards(c: Controller, s: Server, compact: Boolean, pick: (ExtServerTab) -> Unit) {
    for ((group, tabs) in c.ext.tabGroups(s)) {
        LpCard {
            // The subtitle appears only for the group named exactly "Extras".
            CardTitle(LpIcons.grid, group, if (group == "Extras") "From ${Brand.shortName}" else null)
            tabs.forEachIndexed { i, t ->
                val shape = RoundedCornerShape(14.dp)
                EntryBox(
                    i == 0,
                    Modifier.clip(shape)
                        .then(if (c.extTab == t.id) Modifier.border(1.5.dp, Lp.accent, shape) else Modifier)
                        .clickable(role = Role.Tab) { pick(t) }
                ) {
                    ExtTabRow(c, s, t, compact)
                }
            }
        }
    }
}

// ============ Settings ============

/** The extension settings section for an `ext:`-prefixed page key, else null. */
fun extSettingsOf(c: Controller, page: String): ExtSettingsSection? =
    if (page.startsWith(EXT_PAGE_PREFIX)) c.ext.settingsSection(page.removePrefix(EXT_PAGE_PREFIX)) else null

/** Content of one extension settings section. */
@Composable
fun ColumnScope.ExtSettingsContent(c: Controller, sec: ExtSettingsSection) {
    // One server-less context per section id, kept across recompositions.
    val ctx = remember(sec.id) { c.ext.context(null) }
    sec.content(this, ctx)
}
