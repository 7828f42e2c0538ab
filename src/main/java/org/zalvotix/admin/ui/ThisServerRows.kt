package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.SshMode

/**
 * Sentinel that readFailure returns and thisServerRows matches by equality, so the waiting case
 * gets its own chip rather than the "Couldn't read" one.
 */
const val WAITING_VAULT = "waiting for LibreVault"

private val BACKUP_PEOPLE_CHIPS = setOf(ChipTarget.PEOPLE, ChipTarget.INVITE, ChipTarget.ADD_DEVICE)

/** Why this server couldn't be read, or null. Nothing is reported while the first run still holds
 *  the server or before at least one fact run has finished. */
fun readFailure(c: Controller, s: Server): String? {
    if (c.firstRun.holding(s) || c.factRunsOf(s.id) < 1) return null
    if (c.reach[s.id] == Reach.UNREACHABLE) return "not answering"
    // A null pairing counts as not a member. Refusals that are expected are never reported as
    // failures.
    if (c.hasSsh(s) && s.paired?.isMember != true && !c.backIn.expectedRefusal(s)) {
        // Checked before the SSH mode so a sign-in held up by the vault reads as waiting, not as
        // whatever error the SSH mode shows.
        if (c.signInWaitsVault(s.id)) return WAITING_VAULT
        return readFailureWords(c.sshMode[s.id])
    }
    return null
}

/** The SSH read problems in plain words; null when there is nothing to report. */
fun readFailureWords(m: SshMode?): String? = when (m) {
    SshMode.ERROR -> "no answer over SSH"
    SshMode.AUTH_FAILED -> "sign-in refused"
    SshMode.HOSTKEY -> "identity not confirmed"
    SshMode.KEY_LOCKED -> "key locked"
    else -> null
}

/** Whether this server's people section is shown: never for a backup server or a member, otherwise
 *  when paired, when it runs ZalvoTix, or over SSH unless it is known not to run ZalvoTix. */
fun peopleShown(
    backupServer: Boolean,
    member: Boolean,
    paired: Boolean,
    runsZalvoTix: Boolean?,
    ssh: Boolean,
): Boolean =
    !backupServer &&
        !member &&
        (paired || runsZalvoTix == true || (ssh && runsZalvoTix != false))

/** A "still reading" chip. */
private fun checking(label: String, target: ChipTarget? = null, icon: ImageVector? = null) =
    StatusChip("$label · checking…", icon, Lp.faint, label = label, value = "Checking…", target = target)

/** A chip for a fact that can't be known. */
private fun notKnown(label: String, target: ChipTarget? = null, icon: ImageVector? = null) =
    StatusChip("$label · not known", icon, Lp.faint, label = label, value = "Not known", target = target)

/** What the This Server card knows about a server; a null count is not read yet. */
class ThisServerFacts(
    val backupServer: Boolean,
    val failedWhy: String?,
    val appsApplicable: Boolean,
    val appsCount: Int?,
    /** The apps (or backup sources) can't be known on this server. */
    val unknown: Boolean,
    val bsPeople: Int?,
    val dashboards: Int?,
    val peopleApplicable: Boolean,
    val peopleCount: Int?,
    val peopleUnknown: Boolean,
    val loginsApplicable: Boolean,
    val loginsCount: Int?,
    val loginsUnknown: Boolean,
    val address: String?,
    val paidUntil: String?,
    val renews: Boolean?,
    val hostingCompany: String?,
    val links: Int,
    val hasNote: Boolean,
)

/** One row of the This Server card: its [chips], and where a tap on the row itself goes. */
class ThisRow(val key: String, val icon: ImageVector, val title: String, val chips: List<StatusChip>, val target: ChipTarget?)

/** This Server card: maps [ThisServerFacts] to its rows and chips. The middle column shows backups
 *  instead of apps on a backup server. */
fun thisServerRows(f: ThisServerFacts): List<ThisRow> {
    val rows = mutableListOf<ThisRow>()
    // The middle column: the read problem first, then the fact chips.
    val column = mutableListOf<StatusChip>()
    val why = f.failedWhy
    when {
        // Must come before the general non-null branch, or the waiting case would show in amber as
        // "Couldn't read · waiting for LibreVault".
        why == WAITING_VAULT ->
            column += StatusChip(
                text = "Waiting for LibreVault",
                icon = LpIcons.clock,
                tint = Lp.faint,
                opens = ServerSection.KEYS,
                label = "Reading",
                value = "Waiting for LibreVault",
            )
        why != null ->
            column += StatusChip(
                text = "Couldn't read · $why",
                icon = LpIcons.warn,
                tint = Lp.amber,
                opens = ServerSection.KEYS,
                label = "Couldn't read",
                value = why.replaceFirstChar { it.uppercase() },
            )
    }
    if (f.backupServer) {
        // On a backup server the apps count is the number of backup sources.
        column += f.appsCount?.let {
            StatusChip(plural(it, "source"), LpIcons.drive, Lp.green, target = ChipTarget.BACKUPS, label = "Backups", value = "$it")
        } ?: if (f.unknown) notKnown("Backups") else checking("Backups")
        f.bsPeople?.let {
            column += StatusChip(plural(it, "user"), LpIcons.users, Lp.green, target = ChipTarget.PEOPLE, label = "Users", value = "$it")
        }
    } else if (f.appsApplicable) {
        val apps = f.appsCount
        if (apps == null) {
            // When a read problem chip is present it already explains the missing count, so no
            // placeholder is added.
            if (why == null) column += if (f.unknown) notKnown("Apps", ChipTarget.APPS, LpIcons.grid) else checking("Apps", ChipTarget.APPS, LpIcons.grid)
        } else if (apps > 0) {
            column += StatusChip(plural(apps, "app"), LpIcons.grid, Lp.green, target = ChipTarget.APPS, label = "Apps", value = "$apps")
        }
    }
    f.dashboards?.let { c ->
        column += StatusChip(plural(c, "dashboard"), LpIcons.home, Lp.green, target = ChipTarget.DASHBOARDS, label = "Dashboards", value = "$c")
    }
    if (f.peopleApplicable) {
        val people = f.peopleCount
        if (people != null) {
            column += StatusChip(plural(people, "user"), LpIcons.users, Lp.green, target = ChipTarget.PEOPLE, label = "Users", value = "$people")
        } else if (why == null) {
            column += if (f.peopleUnknown) notKnown("Users", ChipTarget.PEOPLE, LpIcons.users) else checking("Users", ChipTarget.PEOPLE, LpIcons.users)
        }
    }
    if (f.loginsApplicable) {
        val logins = f.loginsCount
        if (logins != null) {
            column += StatusChip(plural(logins, "server login"), LpIcons.key, Lp.green, target = ChipTarget.LOGINS, label = "Logins", value = "$logins")
        } else if (why == null) {
            column += if (f.loginsUnknown) notKnown("Server logins", ChipTarget.LOGINS, LpIcons.key) else checking("Server logins", ChipTarget.LOGINS, LpIcons.key)
        }
    }
    // The row opens whatever its leading chip type is: apps, then backups, then people.
    val door = when {
        column.any { it.target == ChipTarget.APPS } -> ChipTarget.APPS
        column.any { it.target == ChipTarget.BACKUPS } -> ChipTarget.BACKUPS
        column.any { it.target == ChipTarget.PEOPLE } -> ChipTarget.PEOPLE
        else -> null
    }
    // With no chips the whole row is left out, so the list may start with the details row.
    if (column.isNotEmpty()) rows += ThisRow(
        "apps", if (f.backupServer) LpIcons.drive else LpIcons.grid,
        if (f.backupServer) "Backups & Users" else "Apps & Users", column, door,
    )
    // Server Details: address, system information and hosting.
    val detailChips = mutableListOf<StatusChip>()
    f.address?.let { addr ->
        detailChips += StatusChip(addr.substringAfter("://"), LpIcons.globe, Lp.green, target = ChipTarget.ADDRESS, copy = addr, label = "ZalvoTix address")
    }
    detailChips += StatusChip("System information", LpIcons.infoCircle, Lp.green, target = ChipTarget.SYSTEM, label = "System")
    // A paid-until date takes the place of the hosting company.
    if (f.paidUntil != null) {
        val renewSuffix = when (f.renews) {
            true -> " · Renews"
            false -> " · Won't renew"
            null -> ""
        }
        detailChips += StatusChip(
            "Paid until ${f.paidUntil}$renewSuffix",
            LpIcons.calendar,
            if (f.renews == false) Lp.amber else Lp.green,
            target = ChipTarget.HOSTING,
            label = "Paid until",
            value = "${f.paidUntil}$renewSuffix",
        )
    } else if (f.hostingCompany != null) {
        detailChips += StatusChip(f.hostingCompany, LpIcons.cloud, Lp.green, target = ChipTarget.HOSTING, label = "Hosting company")
    }
    // This row is always present, because the System chip is added unconditionally.
    rows += ThisRow("details", LpIcons.server, "Server Details", detailChips, ChipTarget.SYSTEM)
    // Links and notes: a count chip, or a dim "Add" chip when there are none.
    val otherLinks = if (f.links != 0) {
        listOf(StatusChip(plural(f.links, "link"), LpIcons.link, Lp.green, target = ChipTarget.LINKS, label = "Links", value = "${f.links}"))
    } else {
        listOf(StatusChip("Add a link", null, Lp.cyan, target = ChipTarget.LINKS, quiet = true))
    }
    val notesChip = if (f.hasNote) {
        // hasNote is a yes/no value, so the count is always 1.
        StatusChip("1 note", LpIcons.notes, Lp.green, target = ChipTarget.NOTES, label = "Notes", value = "1")
    } else {
        StatusChip("Add a note", null, Lp.cyan, target = ChipTarget.NOTES, quiet = true)
    }
    rows += ThisRow("links", LpIcons.link, "Links & Notes", otherLinks + notesChip, null)

    return rows
}

/** Routes a tap on a This Server chip: either opens something through the controller or tells the
 *  screen what to show via the returned [ChipRoute]. Backup servers route their people chips through
 *  [routeBackupChip]. */
fun routeChip(c: Controller, s: Server, t: ChipTarget, address: String?): ChipRoute = when {
    // Checked before the per-target routing, so on a backup server these three targets never reach
    // the branches below.
    c.backupServers.isBackupServer(s) && t in BACKUP_PEOPLE_CHIPS ->
        routeBackupChip(c, s, t)
    else -> when (t) {
        ChipTarget.APPS -> ChipRoute(apps = true)
        ChipTarget.PEOPLE -> { c.openSection(s, ServerSection.PEOPLE); ChipRoute() }
        ChipTarget.LOGINS -> {
            // The user is cleared before loading, so the sheet opens on the list. The load runs in
            // the background and the route returns at once.
            c.users.open = s.id
            c.users.openUser = null
            c.scope.launch { c.users.load(s) }
            ChipRoute()
        }
        ChipTarget.ADDRESS -> { c.openPanel(s, via = address); ChipRoute() }
        ChipTarget.SYSTEM -> ChipRoute(more = true)
        ChipTarget.HOSTING -> { c.openSection(s, ServerSection.HOSTING); ChipRoute() }
        ChipTarget.BACKUPS -> { c.openSection(s, ServerSection.BACKUPS); ChipRoute() }
        ChipTarget.DASHBOARDS -> { c.openSection(s, ServerSection.DASHBOARDS); ChipRoute() }
        ChipTarget.LINKS -> ChipRoute(links = true)
        ChipTarget.NOTES -> ChipRoute(notes = true)
        ChipTarget.INVITE -> {
            c.inviteWizard.start(s)
            ChipRoute()
        }
        ChipTarget.ADD_DEVICE -> ChipRoute(device = true)
        ChipTarget.BLOCKED -> {
            c.blocks.show(s)
            c.scope.launch { c.blocks.load(s) }
            ChipRoute()
        }
        ChipTarget.DISK -> {
            // Without ZalvoTix or pairing there is no disk sheet; open the health section instead.
            if (s.runsZalvoTix != true && (s.paired == null)) c.openSection(s, ServerSection.HEALTH) else c.disk.open(s)
            ChipRoute()
        }
    }
}

/** A backup server's people chips all open its backups section; an invite first selects the
 *  add-admin sheet, and adding a device makes a device link and shows it. */
private fun routeBackupChip(c: Controller, s: Server, t: ChipTarget): ChipRoute {
    if (t == ChipTarget.INVITE) {
        // Set before the section opens, so the section shows the add-admin sheet.
        c.backupServers.sheet[s.id] = "addadmin"
    }
    c.openSection(s, ServerSection.BACKUPS)
    if (t == ChipTarget.ADD_DEVICE) {
        // The link is made in the background after the section is open. Nothing is said when it
        // comes back null.
        c.scope.launch {
            c.backupServers.makeDeviceLink(s)?.let { c.say(it, true) }
        }
    }
    return ChipRoute()
}
