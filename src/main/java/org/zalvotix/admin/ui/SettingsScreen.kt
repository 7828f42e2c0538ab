/*
 * Builds the Settings list, the page each entry opens, the export and import dialogs, and the
 * signed-in apps page, plus lookups from a page key to its icon, title and intro line.
 * SettingsScreen reads entries and pending needs from SettingsMap and routes row taps through
 * openEntry. SettingsPageScreen first resolves the requested key with SettingsMap.resolve. It then
 * shows a plugin section if extSettingsOf finds one, and otherwise a built-in page chosen by key,
 * with About as the fallback. Page keys are plain strings shared by settingsIcon, pageTitle,
 * pageIntro and the page switch, so a new page needs a branch in each or it gets the default icon,
 * the "About" title and AboutPage.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.api.ExtSettingsSection
import org.zalvotix.admin.platform.AppGrant
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SettingsMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.transfer.Transfer

/** Icon for a Settings entry. */
fun settingsIcon(c: Controller?, page: String): ImageVector =
    c?.let { ch -> extSettingsOf(ch, page)?.icon } ?: settingsIcon(page)

/**
 * Built-in icons by page key; the overload above falls back to this when the controller is null or
 * the plugin lookup gives no icon. Unknown keys, including "about", get infoCircle, and "sshphone"
 * and "ssh" share the terminal icon.
 */
fun settingsIcon(page: String): ImageVector = when (page) {
    "backup" -> LpIcons.bothWays
    "providers" -> LpIcons.cloud
    "applogins" -> LpIcons.signIn
    "webaddresses" -> LpIcons.globe
    "unlinked" -> LpIcons.folder
    "networks" -> LpIcons.libreVpn   // own tab
    "foundation" -> LpIcons.shield
    "permissions" -> LpIcons.checkCircle
    "notifications" -> LpIcons.bell
    "checks" -> LpIcons.activity
    "dashboards" -> LpIcons.grid
    "sshphone" -> LpIcons.terminal
    "ssh" -> LpIcons.terminal
    "appearance" -> LpIcons.appearance
    "updates" -> LpIcons.update
    "opens" -> LpIcons.external
    else -> LpIcons.infoCircle
}

/**
 * Settings: anything waiting for you first, then a card for each group, then
 * the "More" card at the bottom.
 */
@Composable
fun SettingsScreen(c: Controller) {
    c.secretsRev // read so the screen recomposes after a link or unlink
    // Computed once per composition and reused for every group below, though each row's sub line
    // comes from infoEntrySub, which calls SettingsMap.entries again for that row.
    val entries = SettingsMap.entries(c)
    val needs = SettingsMap.needs(c)

    Column(Modifier.fillMaxSize()) {
        Page {
            // Back from the Settings list always goes straight to Home rather than through goBack.
            Header("Settings", null, { c.screen = Screen.Home }, LpIcons.gear)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Anything waiting comes first.
                if (needs.isNotEmpty()) {
                    // The heading comes from NeedsCount.needWords, which is given the number of
                    // pending needs.
                    StatusCard(Tone.WARN, NeedsCount.needWords(needs.size), "Settings that wait for you") {
                        needs.forEachIndexed { i, n ->
                            if (i != 0) Separator()
                            // The row and its chevron both call c.openSettings directly, not
                            // openEntry, so a need never takes the Networks tab shortcut.
                            Pressable({ c.openSettings(n.page) }, Modifier.fillMaxWidth()) {
                                Row(
                                    Modifier.fillMaxWidth()
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // With fill set to false the text takes only the width it
                                    // needs, up to what the spacer and button leave, so long text
                                    // wraps instead of pushing the chevron out of the row.
                                    Column(Modifier.weight(1f, false)) {
                                        Label(n.text)
                                        Label(n.page, small = true, muted = true)
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    LpIconButton(LpIcons.chevronRight, n.text,
                                        onClick = { c.openSettings(n.page) })
                                }
                            }
                        }
                    }
                }

                // Groups from plugin pages come after the built-in ones.
                val extGroups = entries.filter { it.page.startsWith("ext:") }.map { it.group }
                    .distinct().filter { it !in listOf("Servers", "This app", "More") }
                    .map { it to LpIcons.grid }
                // Cards appear in the order Servers, This app, then plugin groups in the order
                // they first appear. For example, ext entries in groups "Tools", "Servers",
                // "Tools" give one extra group, "Tools", because "Servers" is already built in.
                // "More" is left out here because it gets its own card at the end.
                for ((group, groupIcon) in listOf("Servers" to LpIcons.server,
                    "This app" to LpIcons.phone) + extGroups) {
                    val rows = entries.filter { it.group == group }
                    // A group with no entries draws no card at all, not an empty one.
                    if (rows.isEmpty()) continue
                    LpCard {
                        // The heading shows how many rows the card holds.
                        SectionHead(groupIcon, group, rows.size)
                        // A separator goes between rows only, never above the first.
                        rows.forEachIndexed { i, e -> val page = e.page; val title = e.title; val ext = extSettingsOf(c, page)
                            if (i != 0) Separator()
                            ListEntry(settingsIcon(c, page), title, infoEntrySub(c, page, ext),
                                onPress = { openEntry(c, page) })
                        }
                    }
                }

                // The More card is drawn last, whatever order its entries have in the map.
                val more = entries.filter { it.group == "More" }
                if (more.isNotEmpty()) {
                    LpCard {
                        // The heading is pressable only for its look; pressing it does nothing.
                        MiddleEntry("More", onPress = {})
                        more.forEachIndexed { i, e -> val page = e.page; val title = e.title; val ext = extSettingsOf(c, page)
                            if (i != 0) Separator()
                            // Only rows in the More card pass a detail. A plugin row there shows
                            // "Extension · id", while a built-in row gets null.
                            ListEntry(settingsIcon(c, page), title, infoEntrySub(c, page, ext),
                                detail = ext?.summary(),
                                onPress = { openEntry(c, page) })
                        }
                    }
                }
            }
        }
    }
}

/** Opening a Settings entry is not always a sub-page: Networks is its own tab. */
fun openEntry(c: Controller, page: String) {
    // Networks switches the whole screen, so it does not go into the settings navigation the way
    // other pages do.
    if (page == "networks") c.screen = Screen.Networks else c.openSettings(page)
}

/** Title of each sub-page. */
fun pageTitle(page: String): String = when (page) {
    "backup" -> "Export & import"
    "providers" -> "Companies"
    "applogins" -> "Signed-in apps"
    "webaddresses" -> "Web addresses"
    "unlinked" -> "Not linked to a server"
    "foundation" -> "Servers and keys"
    "ssh" -> "SSH on this computer"
    "appearance" -> "Appearance"
    "dashboards" -> "Dashboards"
    "checks" -> "Server checks"
    "notifications" -> "Notifications"
    "permissions" -> "Permissions"
    "updates" -> "App updates"
    "opens" -> "Where things open"
    else -> "About"
}

/**
 * One line a page shows right under its title, saying what it is for. Null for
 * a page without one.
 */
private fun pageIntro(page: String): String? = when (page) {
    "backup" -> "A .zalvotix.json file holds your servers and companies. Keys are left out unless you tick the box; then they are encrypted with a passphrase you choose, which you need again to import them."
    "checks" -> "While the app is open it looks at each server over SSH: disk, memory, load, waiting updates and Docker. It keeps one connection open per server and only reads. If a login is refused it stops asking that server, so nothing can lock you out."
    "providers" -> "Hosting, domain and DNS companies you have logged in to. Each login is kept in LibreVault and serves every server."
    "applogins" -> "Apps like LibreSync and LibreMoney can ask to use this app's sign-in. Sign one out here to stop it signing in."
    "foundation" -> "One standard for every server, so the ones that need attention stand out."
    "unlinked" -> "Pick the server each one belongs to. Nothing is lost until you do."
    "webaddresses" -> "Every web address from the companies you linked, in one place. Each belongs to one server; its own page there shows its records."
    "opens" -> "Each kind of thing opens in a tab of this window, or in your own browser or terminal. The other way is always in the menu of a server's tab button."
    "dashboards" -> "The dashboards your servers made for you. Each opens signed in, from Home or from here. The app can open one by itself when it starts, but only if you switch that on."
    "ssh" -> "${Brand.name} never stores SSH private keys. SSH and Unlock use your computer's ssh, which asks a key agent. System default uses whatever your session already has; Bitwarden uses Bitwarden's own agent (turn it on in the Bitwarden app first)."
    "appearance" -> "Theme, text size and the order of the list."
    "notifications" -> "Choose which alerts buzz you. Everything is every alert, Only problems leaves out good news and summaries, and Custom lets you switch each kind on or off."
    "permissions" -> "Each one is changed in the phone's own settings. Without Notifications you hear nothing when a server goes offline. Without the VPN the private networks do not connect. Without the Camera you cannot scan QR codes. Without the Microphone voice notes and calls do not work."
    "about" -> "The version, and what this app keeps private."
    else -> null
}

/**
 * Draws one settings page with a header of title, icon and an optional intro, and a scrolling
 * body. The title, icon and body all come from the key after resolution, so a request the device
 * cannot show lands on whatever page SettingsMap.resolve substitutes for it.
 */
@Composable
fun SettingsPageScreen(c: Controller, requested: String) {
    // Resolve the request to a page this device can show; a plugin page brings
    // its own section.
    val page = SettingsMap.resolve(requested, c.p.device.canTerminal)
    // Looked up after resolving, so the plugin check sees the same key as the title, icon and
    // body.
    val plugin = extSettingsOf(c, page)
    // A plugin's own title wins; otherwise a key such as "xyz" with no plugin gets the title
    // "About" from pageTitle's fallback.
    val title = plugin?.title ?: pageTitle(page)
    // Unlike the Settings list, which jumps to Home, a page goes back one step.
    val back: () -> Unit = { c.goBack() }
    Column(Modifier.fillMaxSize()) {
        Page {
            // Null for plugin pages and for unknown keys. So "xyz" shows the About title and
            // AboutPage with no intro, while "about" itself gets the intro line.
            val intro = pageIntro(page)
            // Every page names itself, so it is obvious where you are.
            Header(title, null, back, settingsIcon(c, page)) {
                // The intro shares the row with the title, so the title keeps its room.
                if (intro != null) Box(Modifier.weight(1f)) { Label(intro, small = true, muted = true) }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A plugin section takes precedence over any built-in page with the same key.
                if (plugin != null) {
                    ExtSettingsContent(c, plugin)
                } else {
                    when (page) {
                        "foundation" -> FoundationPage(c)
                        "providers" -> CompaniesPage(c)
                        "applogins" -> AppLoginsPage(c)
                        "webaddresses" -> AllDomainsPage(c)
                        "unlinked" -> UnlinkedPage(c)
                        "ssh" -> SshOnThisComputerPage(c)
                        "backup" -> BackupPage(c)
                        "updates" -> UpdatesPage(c)
                        "notifications" -> NotificationsPage(c)
                        "permissions" -> PermissionsPage(c)
                        "checks" -> ChecksPage(c)
                        "appearance" -> AppearancePage(c)
                        "opens" -> WhereOpensPage(c)
                        "dashboards" -> {
                            // Load whenever the page opens, so the list is current.
                            LoadDashboards(c)
                            // The start card comes before the full list, both after the load has
                            // been started.
                            DashboardStartCard(c)
                            AllDashboardsCard(c)
                        }
                        else -> AboutPage(c)
                    }
                }
            }
        }
    }
}

/**
 * Export. With the keys included, the file is encrypted under a passphrase
 * first.
 */
@Composable
fun ExportDialog(c: Controller, close: () -> Unit) {
    // Each of the three values lives only while the dialog is shown and resets when it is opened
    // again.
    val withSecrets = remember { mutableStateOf(false) }
    val pass = remember { mutableStateOf("") }
    val pass2 = remember { mutableStateOf("") }
    // Without keys, export is always allowed. With keys, the passphrase needs at least 8
    // characters and must match the second field: "abcdefgh" twice passes, "abcdefg" twice fails,
    // and so does "abcdefgh" against "abcdefgH".
    val ok = !withSecrets.value || (pass.value.length >= 8 && pass.value == pass2.value)
    // The file picker comes first. Its callback exports and closes only when a file was picked, so
    // cancelling the picker leaves the dialog open with its fields intact. The passphrase is
    // handed to exportTo together with the include flag.
    LpDialog("Export", onDismiss = close, confirm = {
        // Chooses the file first, then exports into it.
        LpTextButton(onClick = {
            c.p.files.pickSave("servers.zalvotix.json") { picked ->
                if (picked != null) { c.exportTo(picked, withSecrets.value, pass.value); close() }
            }
        }, enabled = ok) {
            // The label dims exactly when the button is disabled, so the two stay in step.
            Label("Export", muted = !ok)
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Ticking the box reveals the passphrase fields below.
            EntryBox {
                // Both the surrounding box and the checkbox itself flip the same flag, so a tap
                // anywhere in the box works.
                Pressable({ withSecrets.value = !withSecrets.value }, Modifier.fillMaxWidth()) {
                    CheckRow(withSecrets.value, "Include the SSH keys and server passwords") { withSecrets.value = it }
                }
                Label("Leave it out and the file holds your servers, never your keys. Include them and the file is encrypted with a passphrase, which an import needs again.",
                    small = true, muted = true)
            }
            // Unticking hides the fields but keeps their text in state, so ticking again brings
            // back what was typed.
            if (withSecrets.value) {
                LpField("Passphrase", pass.value, { pass.value = it }, secret = true,
                    placeholder = "At least 8 characters")
                LpField("Passphrase again", pass2.value, { pass2.value = it }, secret = true)
            }
        }
    }
}

/** Import: asks for the passphrase when the file has saved keys. */
@Composable
fun ImportDialog(c: Controller, parsed: Transfer.Parsed, close: () -> Unit) {
    // Starts empty. When the file has no saved keys the field is never shown, and the empty value
    // is passed to importFrom.
    val pass = remember { mutableStateOf("") }
    // The count is taken from the parsed file's server list, before anything is imported.
    val n = parsed.file.servers.size
    // The title reads "Import 1 server" for one and "Import 3 servers" for three.
    LpDialog("Import $n server${if (n == 1) "" else "s"}", onDismiss = close, confirm = {
        LpTextButton(onClick = { c.importFrom(parsed, pass.value); close() }) {
            Label("Import")
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Facts("Servers with the same name are replaced; the rest are added.", LpIcons.server)
            // The passphrase field appears only when the parsed file says it carries keys.
            if (parsed.hasSecrets)
                LpField("Passphrase for the saved keys", pass.value, { pass.value = it },
                    secret = true, placeholder = "Leave empty to skip the keys")
        }
    }
}

/** One icon per alert kind. */
fun alertIcon(k: AlertKind): ImageVector = when (k) {
    // The when has no else, so every AlertKind value must have a branch here and a new kind fails
    // to compile until it is mapped. Some kinds share an icon: lock for WAITING_UNLOCK and
    // CERT_SOON, alert for UNHEALTHY and SERVICE_DOWN, calendar for WEEKLY and RENEWAL.
    AlertKind.OFFLINE -> LpIcons.wifi
    AlertKind.BACK_ONLINE -> LpIcons.checkCircle
    AlertKind.WAITING_UNLOCK -> LpIcons.lock
    AlertKind.DISK_FULL -> LpIcons.drive
    AlertKind.RESTART_NEEDED -> LpIcons.power
    AlertKind.UNHEALTHY -> LpIcons.alert
    AlertKind.KEY_LOCKED -> LpIcons.key
    AlertKind.BUSY -> LpIcons.bolt
    AlertKind.SERVICE_DOWN -> LpIcons.alert
    AlertKind.CERT_SOON -> LpIcons.lock
    AlertKind.BACKUP_LATE -> LpIcons.download
    AlertKind.SECURITY_NEW -> LpIcons.shield
    AlertKind.WEEKLY -> LpIcons.calendar
    AlertKind.RENEWAL -> LpIcons.calendar
    AlertKind.TASK -> LpIcons.refresh
}

/** A row's line: the status line its settings entry carries, or null when that is blank. */
private fun infoEntrySub(c: Controller, page: String, @Suppress("UNUSED_PARAMETER") ext: ExtSettingsSection?): String? =
    SettingsMap.entries(c).firstOrNull { it.page == page }?.line?.ifBlank { null }

/** The detail on a plugin's row in the More card: that an extension adds it. */
private fun ExtSettingsSection.summary(): String = "Extension \u00b7 $id"

/** A card's heading line in the style of an entry, without icon or chevron. */
@Composable
private fun MiddleEntry(title: String, onPress: () -> Unit) {
    // The label gets 8dp padding rather than the 14dp of need rows, so it reads as a heading
    // inside the card.
    Pressable(onPress, Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) { Label(title) }
    }
}

/**
 * Signed-in apps: each app that uses this app's sign-in for a server, with a way to sign it out.
 * The list is read again after each sign-out.
 */
@Composable
private fun AppLoginsPage(c: Controller) {
    // Scope for the sign-out coroutine, which outlives the click handler but ends when this page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, which the heading shows differently from an empty list.
    var grants by remember { mutableStateOf<List<AppGrant>?>(null) }
    var rev by remember { mutableStateOf(0) }
    // Keyed on rev, so each increment runs the grants query again on the io dispatcher and
    // replaces the list.
    LaunchedEffect(rev) { grants = withContext(c.p.io) { c.p.appLogins.grants() } }
    // Copied to a local value so the null checks below can smart-cast the delegated state.
    val list = grants
    LpCard {
        CardTitle(
            LpIcons.grid, "Signed-in apps",
            when {
                list == null -> "Looking\u2026"
                list.isEmpty() -> "None signed in"
                else -> "${list.size} signed in"
            },
        )
        // While loading, nothing is listed. The first row is flagged to SRow by index. Each
        // sign-out revokes on the io dispatcher and only afterwards bumps rev, so the reload sees
        // the revoked grant gone.
        list.orEmpty().forEachIndexed { i, g ->
            SRow(LpIcons.grid, g.appTitle, g.serverName, i == 0, chip = {
                PillButton(
                    "Sign out", LpIcons.signOut,
                    { scope.launch { withContext(c.p.io) { c.p.appLogins.revoke(g.serverId, g.appId) }; rev++ } },
                    style = PillStyle.OUTLINED, compact = true,
                )
            })
        }
    }
}
