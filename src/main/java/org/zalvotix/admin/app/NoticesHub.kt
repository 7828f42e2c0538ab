package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.LocalNotice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.NoticeItem
import java.util.TimeZone

/**
 * The bell: pulls each server's notices, folds in this phone's own notification
 * history, and keeps dismissed / paused state in the local settings.
 */
class NoticesHub(internal val c: Controller) {
  /** What the bell is showing, per server. Not persisted - re-pulled on open. */
  val lists = mutableStateMapOf<String, NoticeState>()

  /** The most recent dismissal, held so the snackbar can offer "Undo". */
  var undo: Pair<String, List<String>>? by mutableStateOf(null)  // serverId to ids, for Undo.

  /** "Clear everything" snapshotted the whole set, so undo restores it in one go. */
  var undoAll: Triple<Map<String, List<String>>, List<LocalNotice>, Int>? by mutableStateOf(null)

  /** Every server whose notices fan in to the bell. */
  fun servers(): List<Server> =
    c.liveServers().filter { isBackup(it) || (it.paired != null && c.pair.keyOf(it) != null) }

  /** The server's notices come from the local backup reader rather than the paired API. */
  fun isBackup(s: Server): Boolean = s.paired == null && c.backupServers.isBackupServer(s) && c.hasSsh(s)

  /** This server's dismissed ids. */
  private fun cleared(id: String): List<String> = c.settings.noticeClears[id] ?: emptyList()

  /** This server's list minus what the user has cleared. */
  fun shown(s: Server): List<NoticeItem> {
    val state = lists[s.id] as? NoticeState.Ready ?: return emptyList()
    val cleared = cleared(s.id)
    return state.items.filterNot { it.id in cleared }
  }

  /** Unread count across every server the bell can see - what the badge shows. */
  fun unread(): Int {
    var n = 0
    for (s in servers()) n += shown(s).count { !it.read }
    return n + c.settings.localNotices.count { !it.read }
  }

  /** Pull one server's list. A 404/405 reads as nothing to show, not as an error. */
  fun load(s: Server) {
    // A reload keeps the list already shown instead of blanking it to Loading; only a first load
    // shows the spinner.
    lists[s.id] = lists[s.id] as? NoticeState.Ready ?: NoticeState.Loading
    if (isBackup(s)) {
      c.scope.launch {
        // A failed poll is swallowed here. Whatever document the reader still holds is shown, and
        // only a missing one becomes Failed.
        runCatching { withContext(c.p.io) { c.backupServers.poll(s, true) } }
        val doc = c.backupServers.doc(s)
        lists[s.id] = if (doc != null) {
          NoticeState.Ready(doc.notices).also { trim(s, it.items) }
        } else NoticeState.Failed(c.backupServers.errors[s.id] ?: "Couldn't read ${s.name}.")
      }
      return
    }
    c.scope.launch {
      lists[s.id] = when (val r = withContext(c.p.io) {
        c.pair.onServerPublic(s) { a, k, pin -> c.pair.api.noticeList(a, k, pin) }
      }) {
        is AppResult.Ok -> NoticeState.Ready(r.value).also { trim(s, r.value) }
        is AppResult.Err ->
          if (r.status == 404 || r.status == 405) NoticeState.Ready(emptyList())
          else NoticeState.Failed(r.message)
      }
    }
  }

  /** Keep local history (the last 50). [notify] also raises a system
   *  notification, unless notifications are off or alerts are held;
   *  [show] also says the line in the app. */
  fun tell(title: String, body: String = "", show: Boolean = true, route: String? = null, notify: Boolean = true) {
    val n = LocalNotice(newId(), c.p.now(), title, body)
    // takeLast keeps the newest 50, since new entries are appended at the end.
    c.updateSettings(c.settings.copy(localNotices = (c.settings.localNotices + n).takeLast(50)))
    // When paused, hold also bumps the held count, so this ping is reported when the pause ends.
    if (notify && c.settings.notifications && !hold("local")) {
      // The route is only set for this one notification.
      NotifyRoute.next = route
      try { c.p.notifier.notify(title, body) } finally { NotifyRoute.next = null }
    }
    if (show) c.say((title + " " + body).trim())
  }

  fun markLocalRead() {
    if (c.settings.localNotices.any { !it.read })
      c.updateSettings(c.settings.copy(localNotices = c.settings.localNotices.map { it.copy(read = true) }))
  }
  fun clearLocal() {
    c.updateSettings(c.settings.copy(localNotices = emptyList()))
  }
  fun dismissLocal(id: String) {
    c.updateSettings(c.settings.copy(localNotices = c.settings.localNotices.filterNot { it.id == id }))
  }

  fun hasAny(): Boolean = servers().isNotEmpty() || c.settings.localNotices.isNotEmpty()
  fun loadAll() {
    for (s in servers()) load(s)
  }

  /** Drop any cleared ids the server no longer lists. */
  private fun trim(s: Server, items: List<NoticeItem>) {
    val ids = items.map { it.id }.toSet()
    val keep = cleared(s.id).filter { it in ids }
    // Settings are only written when at least one stale id was dropped.
    if (keep.size != cleared(s.id).size)
      c.updateSettings(c.settings.copy(noticeClears = c.settings.noticeClears + (s.id to keep)))
  }

  /** Hide specific alerts on this phone and mark them read; the last
   *  dismissal can be taken back with [undoLast]. */
  fun dismiss(s: Server, ids: List<String>) {
    if (ids.isEmpty()) return
    c.updateSettings(c.settings.copy(
      noticeClears = c.settings.noticeClears + (s.id to (cleared(s.id) + ids).distinct())))
    undo = s.id to ids
    markRead(s, ids)
  }

  fun clearAll(s: Server) = dismiss(s, shown(s).map { it.id })

  /** Wipe every server's shown alerts plus local history in one go, with a
   *  snapshot so a slip of the finger is a snackbar away from undone. */
  fun clearEverything(): Int {
    val before = c.settings
    val snapClears = before.noticeClears
    val snapLocal = before.localNotices
    var n = snapLocal.size
    var clears = snapClears
    for (s in servers()) {
      val ids = shown(s).map { it.id }
      if (ids.isEmpty()) continue
      n += ids.size
      // Clears build up in a local map, so every server lands in one settings write.
      clears = clears + (s.id to (clears[s.id].orEmpty() + ids).distinct())
      markRead(s, ids)
    }
    // With nothing to clear, settings and both undo slots are left untouched.
    if (n == 0) return 0
    c.updateSettings(before.copy(noticeClears = clears, localNotices = emptyList()))
    // The single-dismissal undo is dropped, so it can't later be applied on top of this snapshot.
    undo = null
    undoAll = Triple(snapClears, snapLocal, n)
    return n
  }

  fun undoEverything() {
    val a = undoAll ?: return
    // The snapshot replaces the current clears and local history wholesale, including changes made
    // after the clear.
    c.updateSettings(c.settings.copy(noticeClears = a.first, localNotices = a.second))
    undoAll = null
  }

  fun undoLast() {
    val u = undo ?: return
    val sid = u.first
    val ids = u.second
    c.updateSettings(c.settings.copy(
      noticeClears = c.settings.noticeClears + (sid to cleared(sid).filter { it !in ids })))
    undo = null
  }

  /** Mark alerts read, on the server too. null = everything. Fire-and-forget. */
  fun markRead(s: Server, ids: List<String>?) {
    if (isBackup(s)) {
      c.scope.launch {
        // Any failure counts as false. The visible list only turns read once the reader accepted
        // the change.
        if (withContext(c.p.io) { runCatching { c.backupServers.readNotices(s, ids) }.getOrDefault(false) })
          (lists[s.id] as? NoticeState.Ready)?.let { st ->
            lists[s.id] = NoticeState.Ready(st.items.map {
              if (ids == null || it.id in ids)
                NoticeItem(it.id, it.atIso, it.event, it.appName, it.high, it.title, it.body, it.path, true, it.details)
              else it
            })
          }
      }
      return
    }
    c.scope.launch {
      val r = withContext(c.p.io) {
        c.pair.onServerPublic(s) { a, k, pin -> c.pair.api.noticesRead(a, k, ids, pin) }
      }
      // As with backups, items are shown as read only after the server reports success.
      if (r is AppResult.Ok)
        (lists[s.id] as? NoticeState.Ready)?.let { st ->
          lists[s.id] = NoticeState.Ready(st.items.map {
            if (ids == null || it.id in ids)
              NoticeItem(it.id, it.atIso, it.event, it.appName, it.high, it.title, it.body, it.path, true, it.details)
            else it
          })
        }
    }
  }

  /** Tapping an alert goes to wherever it came from, or the bell if nothing
   *  more specific was named. */
  fun open(s: Server, n: NoticeItem) {
    markRead(s, listOf(n.id))
    // Backup alerts always open the backups section; their path is not used.
    if (isBackup(s)) { c.openSection(s, ServerSection.BACKUPS); return }
    val path = n.path ?: "/admin/notifications"
    c.openPanel(s, path)
  }

  // — quiet hours ——————————————————————————————————————————————
  //
  // "pauseUntil" == 0 means not paused. Long.MAX_VALUE means "until you turn
  // it back on". Anything else is a timestamp after which alerts start again
  // on their own.
  /** While paused nothing pings, but the bell keeps collecting. */
  val paused: Boolean get() = c.settings.pauseUntil != 0L
  fun pauseFor(kind: String) {
    val now = c.p.now()
    // Tomorrow is computed in the phone's own offset, or "until morning" lands
    // wherever UTC happens to be rather than at 08:00 here.
    val until = when (kind) {
      "hour" -> now + 60 * 60_000L
      "week" -> now + 7 * 24 * 60 * 60_000L
      "morning" -> nextMorning(now)
      else -> Long.MAX_VALUE
    }
    c.updateSettings(c.settings.copy(pauseUntil = until, pauseHeld = 0, pauseServer = null))
    // An indefinite pause schedules no wake-up, since 0 cancels one.
    c.p.wakeAt(if (until == Long.MAX_VALUE) 0 else until)
  }
  fun resume() = finish()

  fun alertsOn(serverId: String) = serverId !in c.settings.alertsOff
  fun setAlerts(serverId: String, on: Boolean) {
    val off = c.settings.alertsOff
    c.updateSettings(c.settings.copy(
      alertsOff = if (on) off - serverId else (off + serverId).distinct()
    ))
  }

  /** Mark every alert the bell is showing as read - local history and each
   *  server's own queue alike. */
  fun markAllRead() {
    markLocalRead()
    // null marks the server's whole queue, and only servers with something unread get a call.
    for (s in servers()) if (shown(s).any { !it.read }) markRead(s, null)
  }

  /** Ends a timed pause once its time has passed. */
  fun expireIfDue() {
    val until = c.settings.pauseUntil
    // Long.MAX_VALUE never expires on its own; only resume ends it.
    if (until != 0L && until != Long.MAX_VALUE && c.p.now() >= until) finish()
  }

  /** True when an alert from [serverId] should stay quiet; while paused it is
   *  counted so [finish] can report it. */
  fun hold(serverId: String): Boolean {
    // Alerts switched off for a server stay quiet but are not counted toward the paused total.
    if (serverId in c.settings.alertsOff) return true
    // An overdue pause is expired first, so a timed pause that has lapsed never swallows an alert.
    expireIfDue()
    if (!paused) return false
    c.updateSettings(c.settings.copy(
      pauseHeld = c.settings.pauseHeld + 1,
      pauseServer = c.settings.pauseServer ?: serverId
    ))
    return true
  }

  private fun finish() {
    // The count is read before the reset below zeroes it.
    val held = c.settings.pauseHeld
    c.updateSettings(c.settings.copy(pauseUntil = 0, pauseHeld = 0, pauseServer = null))
    // Cancel any pending wake-up.
    c.p.wakeAt(0)
    if (held > 0) c.p.notifier.notify(
      if (held == 1) "1 alert while paused" else "$held alerts while paused",
      "Open the bell to see them."
    )
  }

  fun pauseLabel(): String {
    val until = c.settings.pauseUntil
    if (until == Long.MAX_VALUE) return "Paused until you turn them back on"
    val now = c.p.now()
    val (h, m) = clock(until)
    // Days are compared in local time. At UTC+2, a pause until 06:00 UTC (08:00 local) checked at
    // 23:00 local falls on the next local day, so the label says "tomorrow".
    val sameDay = (until + offsetMs()) / DAY == (now + offsetMs()) / DAY
    return "Paused until ${if (sameDay) "" else "tomorrow "}${"%02d:%02d".format(h, m)}"
  }

  /** The phone's current offset from UTC, in ms. */
  var offsetMs: () -> Long = { TimeZone.getDefault().getOffset(c.p.now()).toLong() }

  /** 08:00 local in the phone's own offset, not UTC. */
  fun nextMorning(now: Long): Long {
    val local = now + offsetMs()
    val day = local / DAY
    // At 09:30 local, 08:00 today has already passed, so the next line moves it to 08:00 tomorrow.
    // At exactly 08:00 it also moves to tomorrow.
    var morning = day * DAY + 8 * 60 * 60_000L
    if (morning <= local) morning += DAY
    return morning - offsetMs()
  }

  /** Hour and minute in the phone's own offset, not UTC. */
  private fun clock(ms: Long): Pair<Int, Int> {
    // Example: a remainder of 30,600,000 ms gives hour 8 and minute 30.
    val rem = (ms + offsetMs()) % DAY
    return (rem / 3_600_000).toInt() to (rem / 60_000 % 60).toInt()
  }

  companion object {
    const val DAY = 24 * 60 * 60_000L
  }
}
