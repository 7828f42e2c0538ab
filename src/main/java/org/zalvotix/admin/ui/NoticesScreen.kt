package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NoticeState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.LocalNotice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.NoticeItem

/**
 * The bell: what the servers want you to know, and the tasks that run or have just run (the
 * Activity page, opened on Tasks from the task strip).
 */
@Composable
fun NoticesScreen(c: Controller) {
    // Notices of every server are read when the page opens; the rail and the bell also read them first.
    LaunchedEffect(Unit) { c.notices.expireIfDue(); c.notices.loadAll() }
    ActivityScreen(c)
}

/**
 * The notifications of the servers shown (all, or the one [serverId] names), with this device's
 * own, newest first under a line per day. A server whose list could not be read says why. A tap
 * opens a notice's details and marks it read.
 */
@Composable
fun NoticesBody(c: Controller, serverId: String) {
    val hub = c.notices
    val now = c.p.now()
    val servers = hub.servers().filter { serverId.isEmpty() || it.id == serverId }
    for (s in servers) when (val st = hub.lists[s.id]) {
        is NoticeState.Failed -> EntryBox { with(NoticesBodyItem(s, st.message)) { Content() } }
        NoticeState.Loading -> LoadingLine("Reading ${s.name}…")
        else -> Unit
    }
    val entries = buildList {
        for (s in servers) for (n in hub.shown(s)) add(noticeEntry(c, s, n))
        // This device's own notices belong to no server, so a server filter leaves them out.
        if (serverId.isEmpty()) for (l in c.settings.localNotices) add(localEntry(c, l))
    }.sortedByDescending { it.atMs }
    // Clear everything, and the last dismissal, stay one tap from undone.
    hub.undoAll?.let { a -> ActionRow(LpIcons.broom, "Cleared ${plural(a.third, "notice")}", null, "Undo", LpIcons.refresh, { hub.undoEverything() }, PillStyle.OUTLINED) }
    hub.undo?.let { u -> ActionRow(LpIcons.broom, "Cleared ${plural(u.second.size, "notice")}", null, "Undo", LpIcons.refresh, { hub.undoLast() }, PillStyle.OUTLINED) }
    if (entries.isEmpty()) {
        if (servers.none { hub.lists[it.id] is NoticeState.Loading }) PageState(
            LpIcons.bell, "Nothing new", "What your servers want you to know shows here.",
        )
        return
    }
    ButtonRow(listOf(
        Btn("Mark all read", LpIcons.check, PillStyle.OUTLINED) { hub.markAllRead() },
        Btn("Clear everything", LpIcons.broom, PillStyle.OUTLINED) { hub.clearEverything() },
    ))
    for ((day, list) in entries.groupBy { it.day }) {
        SectionLabel(NoticeWords.dayLabel(day, now))
        for (line in NoticeWords.lines(list)) key(line.key) {
            val shown = remember { mutableStateOf(false) }
            when (line) {
                is NoticeLine.One -> { val e = line.e
                    EntryBox(modifier = Modifier.clip(Skin.card).clickable(role = Role.Button, onClickLabel = e.title) {
                        shown.value = !shown.value
                        if (shown.value && !e.read) e.server?.let { s -> hub.markRead(s, listOf(e.key.removePrefix("${s.id}:"))) }
                    }) {
                        NoticeRowBody(c, e, now, shown)
                    }
                }
                // Two or more plain updates of one server: one row that opens to list them.
                is NoticeLine.Many -> { val g = line.list; val s = g.first().server!!
                    val ids = g.map { it.key.removePrefix("${s.id}:") }
                    EntryBox(modifier = Modifier.clip(Skin.card).clickable(role = Role.Button, onClickLabel = "${g.size} updates on ${s.name}") {
                        shown.value = !shown.value
                        if (shown.value && g.any { !it.read }) hub.markRead(s, ids)
                    }) {
                        NoticeGroupRowContent(g.first(), now, { hub.dismiss(s, ids) }, g, g.all { it.checked }, g.all { it.read }, shown)(this)
                    }
                }
            }
        }
    }
}

/** One server notice as the list shows it. */
private fun noticeEntry(c: Controller, s: Server, n: NoticeItem): NoticeEntry {
    val hub = c.notices
    val v = NoticeView.of(n)
    val app = NoticeWords.appOf(n.appName)
    return NoticeEntry(
        key = "${s.id}:${n.id}",
        day = NoticeWords.dayOf(n.atIso),
        sort = n.atIso,
        atMs = NoticeWords.msOf(n.atIso),
        kind = NoticeKind.of(n.event, n.title),
        failed = v.failed,
        needsYou = n.high,
        appId = app?.first,
        appLabel = app?.second,
        server = s,
        serverName = s.name,
        title = v.title,
        version = v.versionChip,
        checked = v.checked,
        checks = v.checks,
        news = v.news,
        read = n.read,
        open = { hub.open(s, n) },
        clear = { hub.dismiss(s, listOf(n.id)) },
    )
}

/** One of this device's own notices. */
private fun localEntry(c: Controller, l: LocalNotice): NoticeEntry = NoticeEntry(
    key = "local:${l.id}",
    day = Math.floorDiv(l.at, 86_400_000L),
    sort = l.at.toString(),
    atMs = l.at,
    kind = NoticeKind.DEVICE,
    failed = false,
    needsYou = false,
    appId = null,
    appLabel = null,
    server = null,
    serverName = "This device",
    title = l.title,
    version = null,
    checked = false,
    checks = emptyList(),
    news = l.body.ifBlank { null },
    read = l.read,
    open = null,
    clear = { c.notices.dismissLocal(l.id) },
)

/**
 * Which alerts fire: per server, and per kind on this device (the notifications settings), with
 * a pause for all of them.
 */
@Composable
fun AlertsScreen(c: Controller) {
    val hub = c.notices
    JobPage("Alerts", if (hub.paused) hub.pauseLabel() else null, LpIcons.bell, { c.goBack() }) {
        PauseCard(c)
        val servers = hub.servers()
        if (servers.isNotEmpty()) RowsCard {
            for (s in servers) SwitchRow(
                LpIcons.server, s.name,
                if (hub.alertsOn(s.id)) "Alerts on" else "Alerts off",
                hub.alertsOn(s.id), { on -> hub.setAlerts(s.id, on) },
            )
        }
        NotificationsPage(c)
        PillButton("Open notifications", LpIcons.bell, { c.screen = Screen.Notices },
            style = PillStyle.OUTLINED)
    }
}

/** Pauses every alert for a while, or resumes them. */
@Composable
private fun ColumnScope.PauseCard(c: Controller) {
    val hub = c.notices
    val picking = remember { mutableStateOf(false) }
    if (hub.paused) {
        ActionRow(LpIcons.bellOff, "Alerts paused", hub.pauseLabel(), "Resume", LpIcons.bell, { hub.resume() })
        return
    }
    ActionRow(LpIcons.bell, "Pause alerts", "Quiet for a while; they come back by themselves",
        "Pause", LpIcons.pause, { picking.value = true }, PillStyle.OUTLINED)
    if (picking.value) OptionsSheet("Pause alerts", null, listOf(
        MenuItem(LpIcons.clock, "For an hour", null) { hub.pauseFor("hour") },
        MenuItem(LpIcons.calendar, "Until tomorrow morning", null) { hub.pauseFor("morning") },
        MenuItem(LpIcons.calendar, "For a week", null) { hub.pauseFor("week") },
    )) { picking.value = false }
}
