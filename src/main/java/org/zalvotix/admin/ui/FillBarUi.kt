/*
 * Turns a web filler's current FillBar state into a tinted card that sits above the page, with a
 * title, a detail line and buttons that call back into the filler or the controller. FillBarHost
 * and FillBarFor each start a polling loop tied to the identity of the gate or filler, so a new
 * object restarts its loop and one that leaves composition stops it; the state drawn is whatever
 * f.bar holds when the composable runs. PickBar lets the user choose among a site's logins, and
 * labels gives it and the signed-in chooser short, distinct captions. Bar is the shared card
 * layout, and it places its buttons according to the stacked flag and the available width.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.web.FillBar
import org.zalvotix.admin.web.WebFiller

/** Above this many logins the open list gets a search box. */
const val PICK_SEARCH_OVER = 5

/**
 * While the tab has a sign-in gate, tick it every 300 ms; a failing tick is ignored.
 * Then draw the fill bar for the tab's filler.
 */
@Composable
fun FillBarHost(c: Controller, tab: TermTab) {
    // Keyed on the gate object: a different gate cancels the old loop and starts a new one, and
    // once tab.gate is null the effect leaves composition and its loop is cancelled.
    tab.gate?.let { g -> LaunchedEffect(g) {
        while (true) { runCatching { g.tick() }; delay(300) }
    } }
    // Runs whether or not there is a gate, so the bar follows the filler on its own schedule.
    FillBarFor(c, tab.filler)
}

/** The fill bar on its own, against whatever filler the caller has. */
@Composable
fun FillBarFor(c: Controller, filler: WebFiller?) {
    // With no filler nothing is drawn and no ticking loop is started.
    val f = filler ?: return
    // Tick the filler every 800 ms while it is shown.
    LaunchedEffect(f) {
        while (true) { f.tick(); delay(800) }
    }
    // Keyed on the filler, so a new filler starts with the chooser closed; it only matters in the
    // SignedIn state, where it swaps the normal bar for the next-time picker.
    var choosing by remember(f) { mutableStateOf(false) }
    // A missing host becomes "", which labels treats as blank, so a login with no name or username
    // is captioned "Saved login".
    val site = f.siteHost ?: ""
    when (val b = f.bar) {
        FillBar.None -> {}
        FillBar.Unlock -> {
            val unlocking = LibreVaultNeeded.unlocking
            Bar(Lp.amber, LpIcons.lock,
                "Unlock LibreVault to sign in", "LibreVault is locked, so nothing can be filled in yet.",
                listOf(BarBtn("Unlock LibreVault", LpIcons.unlock, true, unlocking) { c.openVaultUnlock() }))
        }
        is FillBar.Pick -> PickBar(b.logins, site, pick = { f.pick(it) })
        is FillBar.Announce -> Bar(Lp.cyan, LpIcons.key,
            "LibreVault will sign you in", who(b.login),
            listOf(BarBtn("Not now", LpIcons.x, false) { f.hide() }))
        is FillBar.Working -> Bar(Lp.cyan, LpIcons.key,
            "Signing in with LibreVault…", who(b.login), emptyList())
        is FillBar.SignedIn -> {
            // Setting choosing does nothing unless other logins exist, so the chooser can never
            // open empty.
            if (choosing && b.others.isNotEmpty()) {
                // At most six logins become buttons, with Cancel added as a seventh.
                val others = b.others.take(6)
                // Captions are built over these six only, so duplicate numbering counts within
                // them.
                val names = labels(others, site)
                val buttons = others.mapIndexed { i, l ->
                    BarBtn(names[i], LpIcons.user, false) { choosing = false; f.pick(l.id) }
                }
                Bar(Lp.amber, LpIcons.user, "Use which login next time?",
                    "It is used the next time this site asks you to sign in.",
                    buttons + BarBtn("Cancel", LpIcons.x, false) { choosing = false },
                    stacked = true)
            } else {
                // "Use another login" is offered only when other logins exist, while Hide is
                // always present.
                val buttons = buildList {
                    if (b.others.isNotEmpty()) add(BarBtn("Use another login", LpIcons.user, false) { choosing = true })
                    add(BarBtn("Hide", LpIcons.x, false) { f.hide() })
                }
                Bar(Lp.green, LpIcons.checkCircle,
                    "Signed in with LibreVault", who(b.login), buttons)
            }
        }
        is FillBar.Next -> Bar(Lp.green, LpIcons.checkCircle,
            "Next sign-in here uses ${b.login.name.ifBlank { b.login.username }}", who(b.login),
            listOf(BarBtn("Hide", LpIcons.x, false) { f.hide() }))
        is FillBar.NeedCode -> Bar(Lp.amber, LpIcons.key,
            "Type the code from your authenticator",
            "This login has no authenticator key saved in LibreVault.",
            listOf(BarBtn("Hide", LpIcons.x, false) { f.hide() }))
        is FillBar.Trouble -> Bar(Lp.amber, LpIcons.warn, b.text, who(b.login),
            listOf(BarBtn("Hide", LpIcons.x, false) { f.hide() }))
    }
}

/** The username and, if it differs, the login's name, for a bar's second line. */
private fun who(l: VaultWebLogin): String =
    listOf(l.username, l.name.takeIf { it != l.username }).filterNotNull()
        .filter { it.isNotBlank() }.joinToString("  ·  ")

/** A short, distinct caption for every login. */
fun labels(logins: List<VaultWebLogin>,
           site: String): List<String> {
    // Name and username are trimmed before they are compared, so "ann " and "ann" count as equal
    // and give the caption "ann", while name "Work" with username "ann" gives "Work · ann".
    val base = logins.map { l ->
        val n = l.name.trim(); val u = l.username.trim()
        val s = when {
            n.isNotEmpty() && u.isNotEmpty() && n != u -> "$n · $u"
            n.isNotEmpty() -> n
            u.isNotEmpty() -> u
            // Used only when both fields are blank, and it falls through to "Saved login" when the
            // site is blank too.
            site.isNotBlank() -> site
            else -> "Saved login"
        }
        // Long captions are cut to 40 characters.
        if (s.length > 40) s.take(39) + "…" else s
    }
    // Captions that repeat are numbered so they can be told apart.
    return base.mapIndexed { i, s ->
        if (base.count { it == s } > 1) "$s (${base.take(i + 1).count { it == s }})" else s
    }
}

/**
 * Lets the user pick one of a site's saved logins; [pick] gets the login's id.
 * A single login gets one button instead of a list.
 */
@Composable
fun PickBar(logins: List<VaultWebLogin>, site: String,
            startOpen: Boolean = false, pick: (String) -> Unit) {
    // One login needs no selector, so its primary button signs in at once. labels never numbers a
    // one-item list, so the caption is the plain name.
    if (logins.size == 1) {
        Bar(Lp.amber, LpIcons.user, "Which login for this site?",
            "Tap one and it signs in by itself.",
            listOf(BarBtn("Sign in as ${labels(logins, site)[0]}", LpIcons.user, true) { pick(logins[0].id) }),
            stacked = true)
        return
    }
    // These states are remembered without a key, so they survive a change in logins; startOpen is
    // read only on the first composition.
    var expanded by remember { mutableStateOf(startOpen) }
    var query by remember { mutableStateOf("") }
    // Recomputed when logins or site change, and names[i] always belongs to logins[i], which the
    // filter and the rows below depend on.
    val names = remember(logins, site) { labels(logins, site) }
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth()
                .background(Look.palette.dim, RoundedCornerShape(12.dp))
                .border(1.dp, Lp.amber, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(LpIcons.user, null, Modifier.size(20.dp), Lp.amber)
                Text("Sign in as:", color = Lp.ink, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The selector. Tapping it opens or closes the list below.
                Row(Modifier.weight(1f).heightIn(min = 40.dp)
                        .clip(Skin.input).background(Skin.field)
                        .border(1.dp, Skin.fieldEdge, Skin.input)
                        .clickable(role = Role.Button) { expanded = !expanded }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    Text("Choose a login",
                        modifier = Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp, maxLines = 1)
                    Icon(if (expanded) LpIcons.chevronUp else LpIcons.chevronDown,
                        if (expanded) "Close the list" else "Open the list", Modifier.size(18.dp),
                        tint = Lp.muted)
                }
            }
            if (expanded) {
                // Past PICK_SEARCH_OVER logins the list gets a search box.
                if (logins.size > PICK_SEARCH_OVER) {
                    Row(Modifier.fillMaxWidth().height(40.dp)
                            .clip(Skin.input).background(Skin.field)
                            .border(1.dp, Skin.fieldEdge, Skin.input)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start) {
                        Icon(LpIcons.search, null, Modifier.size(16.dp), tint = Lp.faint)
                        Spacer(Modifier.width(8.dp))
                        BasicTextField(query, { query = it }, Modifier.weight(1f),
                            textStyle = TextStyle(color = Lp.ink,
                                fontSize = 14.sp),
                            singleLine = true, cursorBrush = SolidColor(Lp.cyan),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder disappears once anything is typed, and
                                    // inner() has to be called or the editable text is not drawn
                                    // at all.
                                    if (query.isEmpty()) Text("Search logins",
                                        color = Lp.faint, fontSize = 14.sp, maxLines = 1)
                                    inner()
                                }
                            })
                    }
                }
                // A query that is only spaces trims to empty and shows every login.
                val q = query.trim()
                // The filter keeps indices, not logins, so the caption and the id stay paired. It
                // matches the caption or the raw username and ignores case, so "ANN" finds "Work ·
                // ann".
                val shown = logins.indices.filter { i ->
                    q.isEmpty() || names[i].contains(q, ignoreCase = true)
                        || logins[i].username.contains(q, ignoreCase = true)
                }
                // Capped in height; a long list scrolls inside it.
                Column(Modifier.fillMaxWidth().heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState())) {
                    // This appears only when a query excludes every login, because this branch
                    // always has at least two logins.
                    if (shown.isEmpty()) Text("No login matches.",
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = Lp.muted, fontSize = 13.sp)
                    // A tap hands the id to pick and leaves the list open; whatever pick does
                    // decides what shows next.
                    for (i in shown) Row(Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .clickable(role = Role.Button) { pick(logins[i].id) },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(LpIcons.user, null, Modifier.size(16.dp), Lp.cyan)
                        Text(names[i], color = Lp.ink, fontSize = 14.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Lays out the shared fill-bar card in one of three ways. With stacked set and at least one
 * button, the text comes first and each button follows full width on its own line. On a wide bar
 * the buttons sit to the right of the text. Otherwise the buttons form a row below the text, or
 * are left out entirely when the list is empty, as in the Working state.
 */
@Composable
private fun Bar(tint: Color, icon: ImageVector, title: String, line: String,
                buttons: List<BarBtn>, stacked: Boolean = false) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Below 620dp the buttons go under the text instead of beside it.
        val narrow = maxWidth < 620.dp
        // Takes a modifier so the same content can be weighted inside the row or fill the width
        // when it sits above the buttons.
        val text: @Composable (Modifier) -> Unit = { m ->
            Row(m, verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(icon, null, Modifier.size(20.dp), tint)
                Column(Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start) {
                    Text(title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // An empty detail line, such as who() returning "" for blank name and
                    // username, leaves only the title.
                    if (line.isNotEmpty())
                        Text(line, color = Lp.muted, fontSize = 13.sp)
                }
            }
        }
        val row: @Composable () -> Unit = {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A button marked primary is drawn in the filled style and every other button is
                // drawn outlined.
                buttons.forEach { b ->
                    PillButton(b.text, b.icon, b.go, Modifier,
                        if (b.primary) PillStyle.PRIMARY else PillStyle.OUTLINED)
                }
            }
        }
        Column(Modifier.fillMaxWidth().background(Look.palette.dim, RoundedCornerShape(12.dp))
            .border(1.dp, tint, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (stacked && buttons.isNotEmpty()) {
                // One full-width button per line.
                text(Modifier.fillMaxWidth()); Spacer(Modifier.height(8.dp))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    buttons.forEach { b ->
                        PillButton(b.text, b.icon, b.go, Modifier.fillMaxWidth(),
                            if (b.primary) PillStyle.PRIMARY else PillStyle.OUTLINED, compact = true)
                    }
                }
            } else if (!narrow && buttons.isNotEmpty()) {
                // Buttons to the right of the text.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    // weight(1f) gives the text whatever width is left after the spacer and the
                    // buttons are measured, so the buttons keep their natural size and long text
                    // wraps instead.
                    text(Modifier.weight(1f)); Spacer(Modifier.width(12.dp)); row()
                }
            } else { text(Modifier.fillMaxWidth()); if (buttons.isNotEmpty()) { Spacer(Modifier.height(8.dp)); row() } }
        }
    }
}
