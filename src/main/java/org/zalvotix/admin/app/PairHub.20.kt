package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppResult.Err
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.PanelSession

class PairHub(
  private val controller: Controller,
) {
  private val dashboards = mutableStateMapOf<String, List<DashboardLink>>()

  private var startPlace: List<String>? = null

  private var startDecided = false

  private val dashAsking = mutableSetOf<String>()

  private val loading = mutableStateMapOf<String, Boolean>()

  // First panel address that answered "not a panel" during the last panelVia run.
  @Volatile
  var signInSkipped: String? = null

  fun openTile(s: Server, t: AppTile) { t.address?.let { controller.openWeb(s, it, t.title) } }

  fun openDashboard(s: Server, d: DashboardLink, start: Boolean = false) {
    val dk = Dashboards.key(s.id, d.id)
    // An open tab for this dashboard that still has a session is reused.
    val open = controller.openTabs().firstOrNull { it.dashboard == dk && it.session != null }
    if (open != null) {
      if (start) open.start = true
      if (controller.wide) { controller.screen = Screen.Home; controller.select(s.id); controller.activeTab = open.id }
      else controller.showTab(open)
      return
    }
    if (!controller.openWeb(s, d.url, d.name)) return
    // The newest untagged tab with this URL is taken as the one openWeb just made.
    controller.openTabs().lastOrNull { it.url == d.url && it.dashboard == null }?.let {
      it.dashboard = dk
      it.start = start
    }
  }

  fun isStartDashboard(url: String?): Boolean {
    url ?: return false
    if (!startWanted()) return false
    return (Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, startLists())
      as? Dashboards.Start.Open)?.at?.dash?.url == url
  }

  fun startForNextTime() {
    if (!startWanted()) return
    val at = Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, startLists())
    if (at is Dashboards.Start.Open) openDashboard(at.at.server, at.at.dash, start = true)
  }

  fun loadDashboards(s: Server) {
    if (s.paired == null || loading[s.id] == true) return
    // The set, locked because the fetch runs on another thread, stops two fetches for one server
    // running at once; finally frees the server even on failure or cancel.
    synchronized(dashAsking) { if (!dashAsking.add(s.id)) return }
    controller.scope.launch {
      try { withContext(controller.p.io) { fetchDashboards(controller, s) } }
      finally { synchronized(dashAsking) { dashAsking.remove(s.id) } }
    }
  }

  fun allDashboards(): List<DashboardAt> = Dashboards.all(controller.servers, dashboards) { loading[it.id] == true }

  fun loadAllDashboards(again: Boolean = false) {
    controller.servers.forEach { if (it.paired != null && (again || dashboards[it.id] == null)) loadDashboards(it) }
  }

  fun openAtStart(startedAt: Long, limitMs: Long = 20_000): Boolean {
    // Decided once per run; later calls return true without opening anything.
    if (startDecided) return true
    val st = controller.settings
    if (!startWanted()) { startDecided = true; return true }
    val here = listOf(controller.screen.toString(), controller.selected, controller.opened, controller.webPage?.id)
    // The first call records where the user was; any change from that place counts as moving away.
    val first = startPlace ?: here.also { startPlace = it }
    val away = controller.screen != Screen.Home || here != first
    // With the default limit, a start more than 20 000 ms ago stops the wait.
    val late = controller.p.now() - startedAt > limitMs
    if (away || late) { startDecided = true; return true }
    return when (val a = Dashboards.atStart(true, st.startDashboard, controller.servers, startLists())) {
      is Dashboards.Start.Wait -> false
      Dashboards.Start.Home -> { startDecided = true; true }
      is Dashboards.Start.Open -> { startDecided = true; openDashboard(a.at.server, a.at.dash, start = true); true }
    }
  }

  fun startWanted(): Boolean =
    controller.settings.dashboardAtStart ||
      (!controller.settings.dashboardStartAsked && controller.memberMode)

  fun startShownOn(): Boolean =
    controller.settings.dashboardAtStart ||
      (!controller.settings.dashboardStartAsked && controller.memberMode && allDashboards().size == 1)

  fun setDashboardAtStart(on: Boolean, at: DashboardAt? = null) {
    val pick = at ?: Dashboards.startChoice(controller.settings.startDashboard, allDashboards())
    controller.updateSettings(controller.settings.copy(
      dashboardAtStart = on,
      dashboardStartAsked = true,
      startDashboard = if (on && pick != null) pick.key ?: controller.settings.startDashboard else controller.settings.startDashboard,
    ))
  }

  fun panelAddress(s: Server): String? = panelWays(s).firstOrNull()

  // True when the address names its host by a public-looking name rather than an IP or a local name.
  fun byName(a: String): Boolean {
    val host = a.substringAfter("://").substringBefore('/').substringBeforeLast(':').trim('[', ']')
    return host.any { it.isLetter() } && ':' !in host && !host.endsWith(".internal") && !host.endsWith(".local")
  }

  // Candidate panel addresses in the order they should be tried.
  fun panelWays(s: Server): List<String> {
    // VPN IPs go first only when no default way is set and the VPN is up.
    val strongIp = s.defaultWay == null && vpnUp(s)
    val ips = if (strongIp) addressesFor(s).filter { isVpnAddress(it) } else emptyList()
    val names = addressesFor(s).filter { byName(it) }
    val extra = if (controller.backupServers.isBackupServer(s)) controller.backupPanel.waysOf(s) else emptyList()
    return (ips + listOfNotNull(s.defaultWay) + extra + (if (s.paired?.seamlessDomain == true) names else emptyList()) + listOfNotNull(s.paired?.panelUrl) + names + addressesFor(s)).map { it.trimEnd('/') }.distinct()
  }

  fun panelVia(s: Server, only: String? = null): Pair<String?, AppResult<PanelSession>> {
    val k = keyOf(s) ?: return null to Err("no_key", "This computer has lost its key for ${s.name}. Pair it again.")
    var last: AppResult<PanelSession> = Err("offline", "Couldn't reach ${s.name}.", offline = true)
    // Cleared on every run so it only reports addresses tried in this run.
    signInSkipped = null
    for (a in (if (only != null) listOf(only) else panelWays(s))) {
      val host = a.substringAfter("://").substringBefore('/').substringBefore(':')
      val r = getApi().panelSession(a, k, pinFor(s, a),
        if (s.paired?.seamlessDomain == true && byName(a) && host in s.paired.panelHosts) host else null)
      // A "not a panel" or offline answer moves on to the next address; any other result, success
      // or error, ends the search with that address.
      if (r is Err && r.code == "not_panel") { if (signInSkipped == null) signInSkipped = a; last = r; continue }
      if (r is Err && r.offline) { last = r; continue }
      return a to r
    }
    // A null address means no address gave a usable answer; the last skip reason is returned.
    return null to last
  }

  fun panelSession(s: Server): AppResult<PanelSession> =
    onServer(s) { a, k, pin -> getApi().panelSession(a, k, pin, null) }

}
