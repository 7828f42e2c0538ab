/*
 * Renders a server's SSH login accounts as full-screen sheets built on LpSheet: a list of
 * accounts, and one account's own page. UsersSheet and UserSheet read and write shared state on
 * `c.users`, such as `open`, `openUser`, `shownOnce`, `busy` and `errors`. Setting `openUser`
 * makes UsersSheet draw that account's page instead of the list, and clearing it brings the list
 * back. Refresh and put-back work run as coroutines on `c.scope`. HistoryRows and KeyHistoryCard
 * list removed keys, and `day` turns their epoch-millisecond times into date text.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server

/** A full-screen sheet: back chevron, a quiet title block and the actions,
 *  then the scrolling content. */
@Composable
fun LpSheet(
    title: String,
    sub: String?,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    icon: ImageVector? = null,
    lead: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit),
) {
    // Turning off the platform default width lets the dialog fill the screen rather than show as a
    // narrow centred box.
    LookDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        // The gesture sits on the outer box, so a swipe anywhere on the sheet counts, including
        // over the scrolling content.
        LookBoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) {
            // A firm swipe to the right closes the sheet.
            var dragged = 0f
            // `dragged` is reset at each drag start and sums the horizontal moves, which are in
            // pixels. Leftward moves subtract, so only a net rightward drag of more than 160
            // closes the sheet. A drag that goes right 200 and back 50 nets 150 and does nothing.
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f },
                onDragEnd = { if (dragged > 160f) onClose() },
            ) { _, dx -> dragged += dx }
        }) {
            Column(Modifier.fillMaxSize().background(Lp.canvas).statusBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With no back handler, an 8 dp spacer keeps the title from touching the
                    // screen edge.
                    if (onBack != null) TouchIconButton(onBack) { Icon(LpIcons.chevronLeft, "Back", tint = Lp.cyan) }
                    else Spacer(Modifier.width(8.dp))
                    // The weight gives the title all the width left over, which pushes the actions
                    // and the close button to the end.
                    ScreenTitle(title, sub, icon, Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        actions()
                        TouchIconButton(onClose) { Icon(LpIcons.close, "Close", tint = Lp.muted) }
                    }
                }
                // `lead` and `footer` sit outside the scrolling column, so they stay fixed while
                // the content scrolls between them.
                lead?.invoke()
                // The weight comes before `verticalScroll`, so the column is bounded to the space
                // between header and footer and scrolls inside it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), content = content)
                footer?.invoke()
            }
        }
    }
}

/**
 * Hands straight to the model's `plural`, so UI and model word counts the same way.
 */
fun plural(n: Int, one: String): String = org.zalvotix.admin.model.plural(n, one)

/** The sheet listing a server's login accounts. */
@Composable
fun UsersSheet(c: Controller, s: Server) {
    val hub = c.users
    // Clears the open server, the open account and `shownOnce` together, so the sheet reopens at
    // the list with nothing carried over.
    val close = { hub.open = null; hub.openUser = null; hub.shownOnce.clear(); Unit }
    val detail = hub.openUser
    // While an account is open, only its page is composed and the list is skipped entirely.
    if (detail != null) {
        UserSheet(c, s, detail, close)
        return
    }
    LpSheet("Server logins on ${s.name}", "Linux accounts that can log in over SSH", onClose = close,
        icon = LpIcons.users,
        actions = {
            TouchIconButton({ c.scope.launch { hub.load(s) } }) {
                // The refresh button shows a spinner in place of its icon while this server's load
                // is busy.
                if (hub.busy[s.id] == true) CircularProgressIndicator(
                    Modifier.size(15.dp),
                    color = Lp.cyan,
                    strokeWidth = 2.dp
                )
                else Icon(LpIcons.refresh, "Refresh", tint = Lp.cyan)
            }
        }) {
        // A null list means nothing has loaded yet. An empty list means it loaded and found no
        // accounts besides root.
        val users = hub.users(s)
        hub.errors[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        if (users == null) {
            // "Looking…" shows only when there is no error, so a failed load shows just the
            // warning.
            if (hub.errors[s.id] == null) Fact("Looking…", LpIcons.clock)
            return@LpSheet
        }
        // The app's own login name is fetched once and compared with each row's name.
        val app = hub.appLogin(s)
        LpCard {
            if (users.isEmpty()) {
                Fact("Nobody logs in but root", LpIcons.user)
                Caption("Admin tells its jobs apart by an SSH key no one signs in with.")
            } else users.forEachIndexed { i, u ->
                val isApp = u.name == app
                // Tapping a row sets `openUser`, and the next composition shows that account's
                // page.
                Column(
                    Modifier.clip(RoundedCornerShape(10.dp)).clickable { hub.openUser = u.name }
                        .padding(vertical = 8.dp, horizontal = 6.dp)
                ) {
                    // The divider sits inside the clickable column, so it shares the row's padding
                    // and ripple and is left out above the first row.
                    if (i > 0) HorizontalDivider(color = Lp.divider, modifier = Modifier.padding(bottom = 8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Green when the account has any key.
                        StatusDot(
                            if (u.keys.isNotEmpty()) Lp.green else Lp.muted,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        // `fill = false` lets the name shrink to what it needs, which leaves room
                        // for the last login and badges after it.
                        OneLine(
                            u.name + if (isApp) " · ${Brand.name}'s login" else "",
                            MaterialTheme.typography.bodyMedium,
                            Lp.text,
                            Modifier.weight(1f, false)
                        )
                        // Last login, next to the badges.
                        u.lastLogin?.let {
                            // Last login is drawn in the monospace family. It is left out when the
                            // account has no value for it.
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = Lp.faint,
                                fontFamily = MonoFamily,
                                modifier = Modifier.padding(start = 6.dp)
                            )
                        }
                        // The badges come after the last login, so a long name is cut off before
                        // they are.
                        if (u.admin) TinyBadge("admin", Lp.violet)
                        if (u.locked) TinyBadge("locked", Lp.amber)
                    }
                    OneLine(
                        "${u.shell} · ${u.home}",
                        MaterialTheme.typography.bodySmall,
                        Lp.faint,
                        Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }
}

/** The at-a-glance line of facts on a user's page. */
private fun marksLine(u: ServerUser): String = listOfNotNull(
    "Admin".takeIf { u.admin },
    "1 key".takeIf { u.keys.size == 1 } ?: "${u.keys.size} keys",
    u.lastLogin?.let { if (it == "Never") "Never in" else "Last in $it" },
).joinToString(" · ")

/** The marks as colored chips: the app's own login first, then Admin,
 *  the key count, the last login and Locked. */
@Composable
private fun UserMarks(u: ServerUser, appLogin: Boolean) = ChipRow {
    // Chip order is fixed: app login, admin, keys, last login, locked. Only the key-count chip is
    // always shown.
    if (appLogin) MetaChip(Brand.name + "'s login", LpIcons.home, color = Lp.cyan)
    if (u.admin) MetaChip("Admin", LpIcons.shield, color = Lp.violet)
    // The key chip turns muted when there are no keys. For example, 0 gives "0 keys" in muted, 1
    // gives "1 key" in green.
    MetaChip(
        if (u.keys.size == 1) "1 key" else "${u.keys.size} keys", LpIcons.key,
        color = if (u.keys.isEmpty()) Lp.muted else Lp.green,
    )
    // A last login of exactly "Never" reads "Never in". Any other value is shown as "Last in"
    // followed by the value.
    u.lastLogin?.let { MetaChip(if (it == "Never") "Never in" else "Last in $it", LpIcons.clock) }
    if (u.locked) MetaChip("Locked", LpIcons.lock, color = Lp.amber)
}

/** One server user's page: its marks, the password card, its keys and removed keys, and locking.
 *  Composed of the sheet's own parts, UserSheetCardContent and UserSheetKeysContent. */
@Composable
private fun UserSheet(controller: Controller, s: Server, name: String, close: () -> Unit) {
    val hub = controller.users
    // If the account is no longer in the server's list, `openUser` is cleared and nothing is
    // drawn, so the list sheet returns.
    val u = hub.user(s, name) ?: run {
        hub.openUser = null
        return
    }
    // True when this page belongs to the server's own app login.
    val app = name == hub.appLogin(s)
    // One busy flag per server is shared by every button on the page.
    val busy = hub.busy[s.id] == true
    // Keyed by name, so opening another account starts with a fresh failure, password field,
    // toggle and dialog. The password card reports into its own line.
    val error = remember(name) { mutableStateOf<String?>(null) }
    // The password card's error is a string, not a nullable one; a blank value means no error.
    val pwError = remember(name) { mutableStateOf("") }
    // Holds the password text typed into the password card.
    val typed = remember(name) { mutableStateOf("") }
    // Holds the password card's toggle for setting the account's own password.
    val ownPw = remember(name) { mutableStateOf(false) }
    // Holds the pending confirmation. Destructive actions set it instead of running straight away.
    val ask = remember(name) { mutableStateOf<Ask?>(null) }
    // Removed keys start shown or hidden as the history setting says.
    val showOld = remember(name) { mutableStateOf(hub.historyOpen) }
    // The clipboard is read here and passed to the password card.
    val clip = LocalClipboardManager.current
    // Back returns to the server's list of logins.
    val back = { hub.openUser = null; hub.shownOnce.clear() }

    // Back and close differ: back returns to the list, close leaves users altogether.
    LpSheet(name, s.name, onBack = back, onClose = close, icon = LpIcons.user) {
        UserMarks(u, app)
        // Shown only on the app's own login.
        if (app) NoteLine("This is how ${Brand.name} gets in. Changes here ask twice.", Lp.cyan, LpIcons.infoCircle)
        // Action failures show above both cards.
        error.value?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        // Password failures show as their own warning line, separate from action failures.
        pwError.value.takeIf { it.isNotBlank() }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        // The password card shares `typed`, `ownPw` and `pwError` with this page, so their values
        // live on across recompositions.
        LpCard { UserSheetCardContent(controller, hub, s, u, name, clip, typed, ownPw, pwError, app, ask, busy) }
        // Removed keys for this account are passed in, with `showOld` deciding whether they start
        // folded.
        LpCard { UserSheetKeysContent(u, hub, s, error, controller, name, busy, hub.history(s, name), showOld, ask, app) }
        // Admin accounts are never locked from here.
        if (!u.admin) LpCard {
            Caption("Locking stops any login — keys and ${name}'s own password alike — without deleting anything. Removing the account is not part of ${Brand.name}.")
            // Whether the button unlocks or locks follows the account's current `locked` flag.
            if (u.locked) LookButton("Unlock account", LpIcons.unlock, busy = busy) {
                // Failures are reported into `error`, the warning line near the top of the page.
                userSheetRun(controller, error) { unlockUserAction(hub, s, name) }
            }
            else LookButton("Lock account", LpIcons.lock, danger = true, busy = busy) {
                // Locking waits for the confirmation dialog; only its confirm action calls
                // `lockUserAction`.
                ask.value = Ask("Lock $name?", "All of ${name}’s keys stop working right away and their password is locked. Nothing is deleted; only unlocking brings it back.", "Lock account") {
                    userSheetRun(controller, error) { lockUserAction(hub, s, name) }
                }
            }
        }
    }
    // The dialog is composed after the sheet, so it draws above it.
    ask.value?.let {
        // ask is cleared before go runs, so the job starts after the dialog has closed.
        ConfirmDialog(it.title, it.body, it.action, { ask.value = null; it.go() }, { ask.value = null })
    }
}

/** Rows of removed keys: the key's name and its account, then why, when and
 *  by whom it was removed, with "Put back" where the key can be restored. */
@Composable
fun HistoryRows(
    c: Controller,
    list: List<KeyHistory>,
    putBack: (KeyHistory) -> Unit,
) {
    // Each row is the comment · the account, then what happened and when.
    list.forEachIndexed { i, h ->
        Column(Modifier.alpha(0.65f)) {
            // The "Put back" action is added only for entries that `canPutBack` accepts. Otherwise
            // the trailing slot is null.
            ListRowItem(LpIcons.key, Lp.muted, i == 0, if (c.users.canPutBack(h)) ({
                Text("Put back", color = Lp.cyan, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .clickable { putBack(h) }.padding(horizontal = 10.dp, vertical = 8.dp))
            }) else null) {
                OneLine(
                    h.comment.ifBlank { "A key without a name" } + " · " + h.user,
                    MaterialTheme.typography.bodyMedium
                )
                // Why, when and by whom, in smaller and dimmer print.
                OneLine(
                    h.why + " · " + day(h.removed) + h.by.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    MaterialTheme.typography.bodySmall, Lp.faint
                )
            }
        }
    }
}

/** "12 Jan 2024" for a time in epoch milliseconds (UTC), or "" when there is none. */
fun day(ms: Long): String {
    // Zero and negative times count as "no time" and give an empty string.
    if (ms <= 0) return ""
    // Whole days since the epoch, shifted so the arithmetic below works on 400-year eras.
    var days = ms / 86_400_000L + 719468
    val era = (if (days >= 0) days else days - 146096) / 146097
    val doe = days - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // `mp` counts months from March, so January and February come out as 10 and 11 and belong to
    // the next year.
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    // `days` is reused here to hold the year, adding one for January and February. For ms
    // 86,400,000, days is 719,469, so era 4, doe 135,081, yoe 369, doy 307, mp 10, d 2, m 1,
    // giving "2 Jan 1970".
    days = y + if (m <= 2) 1 else 0
    return "$d " + listOf(
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
    )[(m - 1).toInt()] + " $days"
}

/** The "No longer active" card for one server's removed keys, folded behind
 *  a show/hide row. */
@Composable
fun KeyHistoryCard(c: Controller, s: Server) {
    val old = c.users.history(s)
    // Servers with no removed keys get no card at all.
    if (old.isEmpty()) return
    val id = s.id
    // Open state is remembered per server and starts from `historyOpen`; toggling it does not
    // write back to that setting.
    var open by remember(id) { mutableStateOf(c.users.historyOpen) }
    LpCard {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable { open = !open }, verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted box pushes the chevron to the row's end.
            Box(Modifier.weight(1f)) { CardTitle(LpIcons.clock, "No longer active", plural(old.size, "key")) }
            // Only the content description changes with `open`; the chevron icon stays the same.
            Icon(
                LpIcons.chevronDown,
                if (open) "Hide" else "Show",
                Modifier.size(20.dp),
                Lp.faint
            )
        }
        if (open) {
            VSpace(8)
            // Each put-back runs in its own coroutine on the controller's scope, so the tap
            // returns straight away.
            HistoryRows(c, old) { h -> c.scope.launch { putBackKeyHistory(c, h) } }
        }
    }
}
