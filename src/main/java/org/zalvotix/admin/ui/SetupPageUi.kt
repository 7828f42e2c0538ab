/*
 * Turns a server's install steps and their check states into the Setup page and the small status
 * signs shown elsewhere. setupSummary sorts each step by its status and check phase into lists.
 * managedLevelOf reduces those lists to a level for the chip. setupItems turns them, together with
 * updates, health notes and disk rows, into display rows filed by who they wait on.
 * SetupSectionPage reads both, starts missing reads through runSetupChecks and two
 * LaunchedEffects, and lays the rows out in cards, recomputing everything on each composition from
 * the controller's state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.AutoPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FoundCompany
import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.Finding
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.CheckPhase
import org.zalvotix.admin.install.DomainStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCheck
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Steps
import org.zalvotix.admin.install.WebAddressStep
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.platform.SshAt

// --- pure logic -------------------------------------------------------------------------------

/** Steps left out of the summary when the server is itself a backup server. */
private val LP_ONLY_STEPS = setOf("pair", "connect", "devices", "bsinstall", "backups", "sshvpn", "vpnsaved")

/** Steps shown as optional offers while they aren't done. */
val SETUP_OFFERS: Set<String> = setOf("install", "bsinstall")

/** The server's steps sorted into what's wrong, to do, optional, done, still checking and couldn't check. */
fun setupSummary(c: Controller, s: Server): SetupSummary {
    val x = c.installer.ctxFor(s)
    @Suppress("UNUSED_EXPRESSION") c.secretsRev // read so a change in secrets recomputes this
    val onServer = c.backupServers.isBackupServer(s)
    // On a backup server, steps whose ids are in LP_ONLY_STEPS are dropped before any sorting, so
    // they appear in no list at all.
    val rawRows = Engine.listFor(x).filter { (step, _) -> !(onServer && step.id in LP_ONLY_STEPS) }
    val rows = rawRows.filter { setupSummaryPhase(c, s, it) == CheckPhase.DONE } // answered, one way or the other
    // The not-yet-known rows and the couldn't-check rows are kept apart from the counted lists.
    val checking = rawRows.filter { setupSummaryPhase(c, s, it) == CheckPhase.CHECKING }
    val couldnt = rawRows.filter { setupSummaryPhase(c, s, it) == CheckPhase.COULDNT }
    // Only answered rows are sorted from here on; a Wrong step still being checked stays out of
    // wrong and sits in checking.
    val wrong = rows.filter { it.second is StepStatus.Wrong }
    val todo = rows.filter { it.second is StepStatus.ToDo && it.first.counts(x) }
    val optional = rows.filter {
        (it.second is StepStatus.ToDo && !it.first.counts(x)) ||
            it.second is StepStatus.Skipped ||
            // A found key counts as optional, not as done.
            (it.second is StepStatus.Found && it.first.id == "keyhygiene")
    }
    // Found is done for every step except keyhygiene, which matches the optional rule above, so a
    // Found row lands in exactly one of the two lists.
    val done = rows.filter { it.second is StepStatus.Done || (it.second is StepStatus.Found && it.first.id != "keyhygiene") }
    // Updates and attention notes come from outside the step list and are passed through so
    // setupItems can show them as their own rows.
    val updates = NeedsYou.stuckUpdates(c, s)
    // The match is on the substring, so any note containing "Restart" anywhere is dropped, not
    // only notes that start with it.
    val checks = c.attention(s.id).filter { !it.contains("Restart") } // restart notes are left out
    return SetupSummary(wrong, todo, optional, done, updates, checks, checking, couldnt)
}

/** How far this server is looked after, or null when that can't be known yet. */
fun managedLevel(c: Controller, s: Server): ManagedLevel? {
    val x = c.installer.ctxFor(s)
    // A paired member, a server whose steps aren't known yet, or one without an SSH login gets no
    // level, so ManagedTag draws no chip.
    if (s.paired?.isMember == true || !Engine.known(x) || !c.hasSsh(s)) return null
    val sum = setupSummary(c, s)
    // Still being read, or couldn't be read: say nothing either way.
    if (sum.checking.isNotEmpty() || sum.couldnt.isNotEmpty()) return null
    return managedLevelOf(sum)
}

/** The level a finished reading of a server works out to. */
fun managedLevelOf(sum: SetupSummary): ManagedLevel =
    if (sum.attention.isEmpty() && sum.todo.isEmpty()) {
        if (sum.optional.isNotEmpty()) ManagedLevel.FINISH else ManagedLevel.FULL
    } else ManagedLevel.MANUAL

/** The managed-level chip; clicking it opens the Setup page. */
@Composable
fun ManagedTag(c: Controller, s: Server) {
    // A null level means nothing is drawn; the composable returns before any chip.
    val level = managedLevel(c, s) ?: return
    // Selecting the server first and then switching the section lands the user on this server's
    // Setup page.
    val open = { c.select(s.id); c.section = ServerSection.SETUP }
    when (level) {
        ManagedLevel.FULL -> MetaChip("Fully managed", LpIcons.star, color = Lp.green, onClick = open)
        ManagedLevel.FINISH -> MetaChip("Finish setup", LpIcons.wrench, color = Lp.orange, onClick = open)
        ManagedLevel.MANUAL -> MetaChip("Manual", LpIcons.ringOutline, color = Lp.faint, onClick = open)
    }
}

/** The banner naming what needs attention on this server; tapping it opens the needs-you view. */
@Composable
fun SetupBanner(c: Controller, s: Server) {
    // Pair members and servers whose chips aren't ready show no banner.
    if (s.paired?.isMember == true || !c.chipsReady(s)) return
    // Rows keyed down and unlock are left out, so the banner only names the remaining attention
    // rows.
    val rows = NeedsYou.rowsFor(c, s).filter { it.key != "down" && it.key != "unlock" }
    if (rows.isEmpty()) return
    // One red row is enough to turn the whole banner red; otherwise it is amber.
    val tint = if (rows.any { it.tint == Lp.red }) Lp.red else Lp.amber
    val n = rows.sumOf { it.count }
    // Example: rows with counts 2 and 1 give n = 3 and the title "3 things need your attention",
    // with a line listing both row titles joined by a dot. A single row shows its own title and
    // detail instead.
    val title = if (rows.size == 1) rows[0].title else if (n == 1) "1 thing needs your attention" else "$n things need your attention"
    val line = if (rows.size == 1) rows[0].detail else rows.joinToString(" · ") { it.title }
    Row(
        Modifier.fillMaxWidth()
            .iconBoxFill(tint, RoundedCornerShape(18.dp))
            .clickable(onClickLabel = "Show it", role = Role.Button) { NeedsYou.openCircle(c, s) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(if (rows.size == 1) rows[0].icon else LpIcons.alert, tint, 38.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // A missing or blank detail leaves the title alone in the banner.
            line?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = chipInk(tint, Look.palette), fontSize = 12.sp, maxLines = 2)
            }
        }
        Icon(LpIcons.arrowRight, null, Modifier.size(20.dp), tint = chipInk(tint, Look.palette))
    }
}

/** The plain line for what a row found or did. */
private fun shortLine(step: InstallStep, x: StepCtx, st: StepStatus): String = when (st) {
    is StepStatus.Found -> st.what
    is StepStatus.Wrong -> st.what
    is StepStatus.Done -> st.note
    StepStatus.Skipped -> "Skipped"
    StepStatus.ToDo -> ""
}

/** What a step is for, in a line; empty for a step without one. */
fun ideaLine(id: String): String = when (id) {
    "domain" -> "Give this server a web address"
    "harden" -> "Passwords off, only keys can log in"
    "vpnsaved" -> "Keep the VPN setup safe on this device"
    "sshvpn" -> "Log in over the private network"
    "bsinstall" -> "Turn this server into a place others back up to"
    "backups" -> "A second copy on another server"
    "pair" -> "Link this app to ZalvoTix on the server"
    "keyhygiene" -> "Give your other devices a way in"
    "dnsrecords" -> "Point your domain's names at this server"
    "connect" -> "Choose how outside visitors arrive"
    "devices" -> "Reach this server from your phone anywhere"
    "install" -> "Run ZalvoTix's apps on this server"
    else -> ""
}

/**
 * Builds the subtitle for a company row. The step id hostco picks the hosting wording, and any
 * other id the domain wording. Once the step is Done only the kind is shown; before that, a found
 * company with by = X gives "Your hosting company · found by X".
 */
fun companyLine(
    stepId: String,
    st: StepStatus,
    found: FoundCompany?,
): String {
    val kind = if (stepId == "hostco") "Your hosting company" else "Your domain company"
    return if (st is StepStatus.Done) kind else found?.let { "$kind · found by ${it.by}" } ?: kind
}

/**
 * True while the step's check hasn't answered yet; used to show a Checking… row rather than a
 * to-do row.
 */
fun stillChecking(c: Controller, s: Server, stepId: String): Boolean =
    StepCheck.phase(c, s, stepId) == CheckPhase.CHECKING

/**
 * True when the step's check failed; such rows offer Try again instead of the step's own action.
 */
fun couldntCheck(c: Controller, s: Server, stepId: String): Boolean =
    StepCheck.phase(c, s, stepId) == CheckPhase.COULDNT

/** Starts the reads the Setup page needs and doesn't have yet; a failed read is ignored. */
suspend fun runSetupChecks(c: Controller, s: Server) {
    // Each read starts only when its result is missing, so returning to the page doesn't repeat
    // reads already done. The inventory scan is also skipped while one is running.
    if (c.hasSsh(s) && c.adopt.inventory[s.id] == null && c.adopt.scan[s.id]?.phase != ScanPhase.RUNNING) {
        // runCatching keeps one failing read from stopping the reads after it. The reads run one
        // after another because each call is awaited.
        runCatching { c.adopt.scanNow(s) }
    }
    if (c.hasSsh(s) && c.bank.findings(s) == null) {
        runCatching { c.bank.scan(s) }
    }
    // The DNS check needs no SSH, only at least one domain to check.
    if (c.dnsWanted.rows[s.id] == null && c.dnsWanted.domainsOf(s).isNotEmpty()) {
        runCatching { c.dnsWanted.check(s) }
    }
    if (c.diskGrow.stale(s)) {
        // Both calls share one runCatching, so if read throws, useByItself is never reached.
        runCatching {
            c.diskGrow.read(s)
            c.diskGrow.useByItself(s)
        }
    }
}

/** The first sentence of a text, cut short when it's long. */
fun firstSentence(t: String): String = t.substringBefore(". ").let {
    // Example: "Disk nearly full. Free space soon." gives "Disk nearly full". Text with no ". " is
    // kept whole. Over 110 characters it is cut to 107, trailing spaces are trimmed and an
    // ellipsis is added, and then a final period is kept.
    if (it.length > 110) it.take(107).trimEnd() + "…" else it.removeSuffix(".")
}

/** The keys row, named for what's actually wrong. */
fun keyRowOf(
    c: Controller,
    s: Server,
): Pair<String, String>? {
    // stale-old findings are never shown. Other findings count only when they carry a key
    // fingerprint, except password-auth and root-login, which count without one.
    val f = c.bank.findings(s)?.filter { it.id != "stale-old" && (it.fp != null || it.id in setOf("password-auth", "root-login")) }.orEmpty()
    if (f.isEmpty()) return null
    val kinds = f.map { it.id }.distinct()
    // Order matters: a login-setting finding wins over any mix of key findings, and a mix of two
    // or more kinds gets the generic count before any single kind is named. Example: two unknown
    // keys give "2 unknown keys to review"; one weak key plus one stale key give "2 keys to
    // review".
    return when {
        "password-auth" in kinds -> "Turn off password login" to "Anyone can keep guessing ${s.name}'s password"
        "root-login" in kinds -> "Turn off root password login" to "Root can log in to ${s.name} with a password"
        kinds.size > 1 -> "${keyKeys(f.size, "key to review", "keys to review")}" to "Keys on ${s.name} that need a look"
        "unknown" in kinds -> "${keyKeys(keyCount(f, "unknown"), "unknown key to review", "unknown keys to review")}" to "${if (keyCount(f, "unknown") == 1) "A key on ${s.name} that ${Brand.name} didn't add" else "Keys on ${s.name} that ${Brand.name} didn't add"}"
        "weak" in kinds -> "${keyKeys(keyCount(f, "weak"), "weak key to replace", "weak keys to replace")}" to "Keys on ${s.name} that are easy to break"
        "stale" in kinds -> "${keyKeys(keyCount(f, "stale"), "old key to remove", "old keys to remove")}" to "Keys on ${s.name} that nobody uses any more"
        "reused" in kinds -> "${keyKeys(keyCount(f, "reused"), "reused key to look at", "reused keys to look at")}" to "One private key is on more than one device"
        else -> "${keyKeys(f.size, "key to review", "keys to review")}" to "Keys on ${s.name} that need a look"
    }
}

/**
 * Counts the findings of one kind, for the single-kind titles above.
 */
private fun keyCount(
    f: List<Finding>,
    id: String,
): Int = f.count { it.id == id }

/**
 * Picks singular or plural wording: 1 gives "1 key to review", and 3 gives "3 keys to review".
 */
private fun keyKeys(
    k: Int,
    one: String,
    many: String,
): String = if (k == 1) "1 $one" else "$k $many"

/** Every row of the Setup page, filed by who it waits on. */
fun setupItems(
    c: Controller,
    s: Server,
): SetupItems {
    // The context drives step titles, web address rows and the automatic checks below.
    val x = c.installer.ctxFor(s)
    @Suppress("UNUSED_EXPRESSION") c.secretsRev // read so a change in secrets recomputes this
    // Until the facts are confirmed the page gets one Checking row and nothing else, so no step is
    // judged on unconfirmed readings.
    if (!c.factsConfirmed(s)) { return SetupItems(emptyList(), emptyList(), emptyList(), listOf(SetupRowItem("checking", LpIcons.clock, "Checking ${s.name}…","${Brand.name} is making sure of what it sees before it says anything.", SetupWho.CHECKING))) }
    // An unreachable server is said first, and alone.
    Gate.cantReach(c, s)?.let { return SetupItems(emptyList(), emptyList(), emptyList(), couldnt = listOf(SetupRowItem("unreachable", LpIcons.wifi, it, Gate.cantReachWhy(c, s) ?: "It will be checked again by itself.", SetupWho.COULDNT))) }
    // The summary supplies updates, notes and the sorted step rows; this function only reshapes
    // them into display rows.
    val sum = setupSummary(c, s)
    val needs = mutableListOf<SetupRowItem>(); val auto = mutableListOf<SetupRowItem>(); val done = mutableListOf<SetupRowItem>(); val checking = mutableListOf<SetupRowItem>(); val offers = mutableListOf<SetupRowItem>(); val couldnt = mutableListOf<SetupRowItem>()
    // Files a row in the list for whoever it waits on.
    fun add(i: SetupRowItem) {
        // Each row goes to the one list matching its who value.
        when (i.who) {
            SetupWho.COULDNT -> couldnt.add(i)
            SetupWho.YOU -> needs.add(i)
            SetupWho.AUTO -> auto.add(i)
            SetupWho.DONE -> done.add(i)
            SetupWho.CHECKING -> checking.add(i)
            SetupWho.OFFER -> offers.add(i)
        }
    }
    // Update and note rows go straight into needs, ahead of every step row. They bypass add
    // because they always wait on the user.
    if (sum.updates.isNotEmpty()) needs += SetupRowItem("updates",LpIcons.update,"Updates didn't run",sum.updates.joinToString(", "), SetupWho.YOU, Pair("Update", TagKind.ACTION), open = { c.updateAll.showFor(s) })
    // Notes are routed by the words they contain, checked in order: Backup, then Disk, then SSH or
    // checks. Example: "Backup failed: no copy" gets the drive icon, the action "Check the
    // backup", the Backups section, the title "Backup failed" and the line "no copy". A note
    // without ": " becomes the title whole, with an empty line.
    sum.checks.forEach { w ->
        val keys = "SSH" in w || "checks" in w
        val icon = if ("Backup" in w || "Disk" in w) LpIcons.drive else if (keys) LpIcons.key else LpIcons.warn
        val action = if ("Backup" in w) "Check the backup" else if ("Disk" in w) "Free up space" else if (keys) "Review" else "Look"
        val section = if ("Backup" in w) ServerSection.BACKUPS else if (keys) ServerSection.KEYS else ServerSection.HEALTH
        // The note text is part of the id, so two different notes make two rows.
        needs += SetupRowItem("check:$w",icon,w.substringBefore(": "),w.substringAfter(": ", ""), SetupWho.YOU, Pair(action, TagKind.ACTION), open = {
            // A disk row on a ZalvoTix server opens the disk dialog; everything else its section.
            if (w.startsWith("Disk") && s.runsZalvoTix == true) c.disk.open(s)
            else c.openSection(s, section)
        })
    }
    // A pending disk growth asks the user, and its long text is shortened to its first sentence.
    c.diskGrow.needsRow(s)?.let { (t, l) ->
        needs += SetupRowItem("diskgrow", LpIcons.drive, t, firstSentence(l), SetupWho.YOU, Pair("Use it", TagKind.ACTION), open = { c.diskGrow.open(s) })
    }
    // A finished growth shows as done, with its day when one is known. No day gives "Grown · "
    // followed by the growth text.
    c.diskGrow.doneNote(s)?.let { note ->
        val what = note.removePrefix("Disk grown: ")
        val day = c.diskGrow.doneDay(s)
        val where = if (day != null) "$day " else ""
        done += SetupRowItem("diskgrow", LpIcons.drive, "Disk space", "Grown $where· $what", SetupWho.DONE, open = { c.diskGrow.open(s) })
    }

    // Every other row, in setup order.
    val rows = sum.attention + sum.todo + sum.optional + sum.done + sum.checking + sum.couldnt
    // Rows follow Steps.setupOrder. A step missing from that order gets no row, and each ordered
    // step takes its first match in the concatenated lists.
    Steps.setupOrder.mapNotNull { o -> rows.firstOrNull { it.first.id == o.id } }
        .forEach { (step, st) ->
            val isDone = st is StepStatus.Done || (st is StepStatus.Found && step.id != "keyhygiene")
            val open = { c.installer.openStep(s, step.id) }
            // While the first key is awaited, the connect step, the backups step and an empty web
            // address step can't be read, so they are masked.
            val cantSee = c.backIn.awaitingFirstKey(s)
            val backupUnread = c.backupServers.backupServers().any { c.backupServers.docs[it.id] == null }
            // Rows that can't be read yet show as waiting rather than as failures.
            val maskedDownMsg = "Waiting for LibreVault · not known yet"
            // && binds tighter than ||, so the backups step is also masked whenever any backup
            // server's document is unread, even with cantSee false. In that case the line says
            // Checking… rather than the waiting message.
            val masked = cantSee && (step.id == "connect" || step.id == "backups" ||
                (step.id == "webaddress" && WebAddressStep.all(x).isEmpty()))
                || (step.id == "backups" && backupUnread)
            // Done rows are never masked. A masked row returns early and skips all its per-step
            // handling.
            if (!isDone && masked) { add(SetupRowItem(step.id, stepIconOf(step.id), step.titleFor(x, st), if (cantSee) maskedDownMsg else "Checking…", SetupWho.CHECKING, open = open)); return@forEach }
            when (step.id) {
                // One row per domain.
                "webaddress" -> {
                    val kind = "Web address"
                    val rows = WebAddressStep.all(x)
                    if (rows.isEmpty()) add(SetupRowItem("webaddress", LpIcons.globe, kind, "Give this server a name like example.org", SetupWho.YOU, Pair("Add one", TagKind.ACTION), open = { c.openSection(s, ServerSection.DOMAINS) }))
                    rows.forEach { w ->
                        val fine = w.parked || (w.records != null && w.toImprove == 0 && (w.records.isEmpty() || w.points))
                        // Who is chosen in order: fine gives DONE; unchecked gives COULDNT; unread
                        // records give COULDNT or CHECKING by the step's check phase; linked with
                        // bad records but not linkable gives AUTO; anything else gives YOU.
                        val who = if (fine) SetupWho.DONE else if (w.unchecked) SetupWho.COULDNT else if (w.records == null) (if (couldntCheck(c, s, "webaddress")) SetupWho.COULDNT else SetupWho.CHECKING)
                            else if (!w.canLink && w.linked && w.bad > 0) SetupWho.AUTO else SetupWho.YOU
                        // A refusal outranks linking, linking outranks the Automatic tag, and that
                        // tag outranks Fix records. A COULDNT row replaces any of these with Try
                        // again.
                        val badge = when {
                            w.refusal != null -> Pair("Check again", TagKind.ACTION)
                            w.canLink -> Pair("Link ${w.dnsHost}", TagKind.ACTION)
                            who == SetupWho.AUTO -> Pair("Automatic", TagKind.AUTO)
                            w.bad > 0 -> Pair("Fix records", TagKind.ACTION); else -> null }
                        // Each domain gets its own id, web:<domain>, and opens its own step of
                        // that name.
                        add(SetupRowItem("web:${w.domain}", LpIcons.globe, kind,
                            when { who == SetupWho.CHECKING -> "${w.domain} · checking its records"; who == SetupWho.COULDNT -> "${w.domain} · Couldn't check · Try again"; else -> WebAddresses.need(w) },
                            who, if (who == SetupWho.COULDNT) Pair("Try again", TagKind.ACTION) else badge,
                            w.dnsHostId, w.dnsHost,
                            { c.installer.openStep(s, "web:${w.domain}") })) }
                }
                "harden" -> {
                    // keyOnly comes from the adopt inventory. Null means it hasn't been read,
                    // which falls through to the checking or couldn't-check rows.
                    val keyOnly = c.adopt.inventory[s.id]?.keyOnly
                    add(when {
                        isDone -> SetupRowItem("harden", LpIcons.key, "Safer logins", "Only keys can log in", SetupWho.DONE, open = open)
                        keyOnly == false -> SetupRowItem(
                            "harden",
                            LpIcons.key,
                            "Safer logins",
                            "Anyone can still try passwords on this server",
                            SetupWho.YOU,
                            Pair("Turn off passwords", TagKind.ACTION),
                            open = open,
                        )
                        // With passwords already off, the remaining work is shown as automatic.
                        keyOnly == true -> SetupRowItem("harden", LpIcons.key, "Safer logins", "Checks get a look-only key", SetupWho.AUTO, Pair("Automatic", TagKind.AUTO), open = open)
                        stillChecking(c, s, "harden") -> SetupRowItem("harden", LpIcons.key, "Safer logins", "Checking…", SetupWho.CHECKING, open = open)
                        else -> SetupRowItem("harden", LpIcons.key, "Safer logins", "Couldn't check · Try again", SetupWho.COULDNT, Pair("Try again", TagKind.ACTION), open = open) })
                }
                // Who hosts it: linked when done, "Link [company]" when found but not linked.
                "hostco" -> {
                    val found = c.companies.hosting[s.id]
                    // A done step's note supplies the company name, which is used as the title,
                    // the lowercased logo key and the logo label.
                    add(if (isDone) { val id = (st as StepStatus.Done).note
                        SetupRowItem("hostco",LpIcons.cloud,id,"Your hosting company · linked", SetupWho.DONE, logo = id.lowercase(), logoName = id, open = open)
                    } else { val pname = found?.name ?: "Hosting company"
                        SetupRowItem("hostco",LpIcons.cloud,pname,"Found by its address · link it so ${Brand.name} can ask about this server", SetupWho.YOU, Pair("Link ${found?.name ?: "it"}", TagKind.ACTION), found?.id, found?.name, open) })
                }
                "devices" -> add(if (isDone)
                    (st as? StepStatus.Done).let { SetupRowItem("devices",LpIcons.phone,"Devices",it?.note ?: "On the private network", SetupWho.DONE, open = open) }
                else SetupRowItem("devices",LpIcons.phone,"Devices","Put this ${here(c)} on the server's private network", SetupWho.YOU, Pair("Add this ${here(c)}", TagKind.ACTION), open = open))
                else -> if (!isDone && step.id in SETUP_OFFERS) add(SetupRowItem(step.id, stepIconOf(step.id), step.titleFor(x, st), ideaLine(step.id).ifBlank { "Optional" }, SetupWho.OFFER, open = open))
                else if (!isDone && stillChecking(c, s, step.id)) add(SetupRowItem(step.id, stepIconOf(step.id), step.titleFor(x, st), "Checking…", SetupWho.CHECKING, open = open))
                else if (!isDone && couldntCheck(c, s, step.id)) add(SetupRowItem(step.id, stepIconOf(step.id), step.titleFor(x, st), "Couldn't check · Try again", SetupWho.COULDNT, Pair("Try again", TagKind.ACTION), open = open))
                else {
                    // The general rule for the remaining steps, reached only when the step isn't
                    // an open offer, isn't being checked and didn't fail its check.
                    val title = step.titleFor(x, st)
                    // The keys row names what the found keys actually need.
                    val keyRow = if (step.id == "keyhygiene" && !isDone && (st is StepStatus.Found || st is StepStatus.Wrong)) keyRowOf(c, s) else null
                    // A step counts as automatic when the engine has an automatic way to do it.
                    val auto = !isDone && Engine.autoFor(step, x, st) != null
                    val tap = if (step.id == "key" && st is StepStatus.ToDo) { { c.select(s.id); c.section = ServerSection.KEYS; c.keysReveal = true } } else open
                    // Line precedence: done note, automatic, skipped, found, wrong, then the
                    // step's idea line. Example: a Skipped backups step that isn't automatic reads
                    // "Left for later · A second copy on another server" and gets the Set up tag.
                    val line = if (isDone) shortLine(step, x, st) else if (auto) "${Brand.name} does this by itself" else if (st is StepStatus.Skipped) "Left for later · ${ideaLine(step.id).ifBlank { "tap to do it now" }}" else if (st is StepStatus.Found) st.what else if (st is StepStatus.Wrong) st.what else ideaLine(step.id).ifBlank { "Not set up yet" }
                    add(SetupRowItem(
                        step.id, stepIconOf(step.id), keyRow?.first ?: title, keyRow?.second ?: firstSentence(line), if (isDone) SetupWho.DONE else if (auto) SetupWho.AUTO else SetupWho.YOU,
                        if (isDone) null else if (auto) Pair("Automatic", TagKind.AUTO) else if (keyRow != null) Pair("Review", TagKind.ACTION) else if (st is StepStatus.Found) Pair("Review", TagKind.ACTION) else if (st is StepStatus.Wrong) Pair("Fix it", TagKind.ACTION) else Pair("Set up", TagKind.ACTION), open = tap)) }
            }
        }
    return SetupItems(needs, auto, done, checking, offers, couldnt)
}

/**
 * Done and Skipped rows are answered by their status alone; any other row takes its phase from
 * StepCheck.
 */
private fun setupSummaryPhase(
    c: Controller,
    s: Server,
    r: Pair<InstallStep, StepStatus>,
) = if (r.second !is StepStatus.Done && r.second !is StepStatus.Skipped) {
    StepCheck.phase(c, s, r.first.id)
} else {
    CheckPhase.DONE
}

// --- the page ---------------------------------------------------------------------------------

@Composable
private fun SetupRow(i: SetupRowItem) {
    // Waiting and optional rows are blue, rows for the user are orange, and automatic and done
    // rows are green.
    val tone = when (i.who) {
        SetupWho.COULDNT, SetupWho.CHECKING, SetupWho.OFFER -> TileTone.BLUE
        SetupWho.YOU -> TileTone.ORANGE
        else -> TileTone.GREEN
    }
    // An action tag is orange, and any other tag green.
    val tags = i.tag?.let { (t, k) -> listOf(t to (if (k == TagKind.ACTION) Lp.orange else Lp.green)) }.orEmpty()
    val id = i.logo
    // A logo id puts the company logo before the row.
    val logo: (@Composable () -> Unit)? = if (id != null) { { ProviderLogo(id, 42.dp, i.logoName) } } else null
    PageRow(
        i.icon, i.title, i.line.ifBlank { null }, tone, tags,
        leading = logo,
        trailing = if (i.who == SetupWho.DONE) { { Icon(LpIcons.checkCircle, null, Modifier.size(18.dp), tint = Lp.green) } } else null,
        onClick = i.open,
    )
}

/** The steps of the server's setup checklist ([org.zalvotix.admin.app.ServerSetup.view]) still open, each with its actions. */
@Composable
private fun SetupViewCard(c: Controller, s: Server) {
    // Only the checklist steps still open are shown; with none, the whole card is left out.
    val open = c.setup.view(s).open
    if (open.isEmpty()) return
    PageCard(LpIcons.wrench, "Finish setting up", plural(open.size, "step", "steps") + " left", Lp.orange) {
        open.forEach { st ->
            PageRow(null, st.title, st.detail.ifBlank { null }, trailing = {
                Row { st.actions.forEach { a -> PillButton(a.label, null, a.run, Modifier.padding(start = 6.dp), PillStyle.TONAL, compact = true) } }
            })
        }
        // The unlock address's identity being read (its step's "Check its identity") is confirmed
        // here; the server's own is confirmed in FirstLoginBox.
        c.setup.pin?.takeIf { it.serverId == s.id && it.at == SshAt.UNLOCK }?.let { PinBox(c, s, it) }
    }
}

/** The server's Setup page: what needs you, what's being checked, what's done and what's optional. */
@Composable
fun SetupSectionPage(c: Controller, s: Server) {
    val x = c.installer.ctxFor(s)
    // A login not made yet, or refused, and the checklist's steps (its address among them) come first.
    FirstLoginBox(c, s)
    // Both boxes come before the readiness check, so they show even while the server is still
    // being read.
    SetupViewCard(c, s)
    // The page stops at a loading line only when the steps aren't known and this device can run
    // SSH; on other devices it goes on.
    if (!Engine.known(x) && c.p.device.canRunSsh) { PageLoading(if (c.hasSsh(s)) "Looking at the server…" else "Setup needs an address and an SSH login"); return
    }
    val status = c.status[s.id]
    // Keying on the status restarts these loads whenever the server's status changes. The domain
    // companies follow the domains the context lists.
    LaunchedEffect(s.id, status) {
        // Live domains, then the hosting company and the company of every domain.
        c.domains.refresh(); c.domains.readServer(s); c.companies.loadHosting(s)
        DomainStep.domainsOf(x).forEach { c.companies.loadDomain(it) }
    }
    // Keyed on the server only, so the checks are not restarted by status changes.
    LaunchedEffect(s.id) { runSetupChecks(c, s) }

    val sum = setupSummary(c, s)
    val items = setupItems(c, s)
    val level = managedLevelOf(sum)

    // The page counts as busy only while something is being checked and nothing needs the user.
    val busy = items.checking.isNotEmpty() && items.needs.isEmpty()
    // Green needs no user, automatic or failed rows. Otherwise the tone is orange when the user
    // has work, and faint when not.
    val pass = if (busy) Lp.faint else if (items.needs.isEmpty() && items.auto.isEmpty() && items.couldnt.isEmpty()) Lp.green else if (items.needs.isEmpty()) Lp.faint else Lp.orange

    PageState(
        icon = LpIcons.checkCircle,
        title = when {
            busy -> "Checking…"
            level == ManagedLevel.FULL && items.needs.isEmpty() -> managedWords(level)
            items.needs.isEmpty() && items.couldnt.isNotEmpty() -> "Couldn't check everything"
            items.done.isEmpty() -> "Not managed yet"
            else -> "Partly managed"
        },
        body = items.line,
        tone = pass,
    )

    // The app-key change box shows only for this server's allow-app-key step.
    c.adopt.change?.takeIf { it.serverId == s.id && it.stepId == "allow-app-key" }?.let { ChangeBox(c, s, false) }

    if (items.needs.isNotEmpty()) {
        PageCard(LpIcons.alert, "Things to check", plural(items.needs.size, "thing", "things") + " to do", Lp.orange,
            dev = "Each row is one job ${Brand.name} found for you. It opens a page that shows the details first; nothing changes without your yes.") {
            items.needs.forEach { SetupRow(it) }
            // The auto-setup button needs required steps left and an SSH login. It is disabled
            // while an auto run is in progress.
            if (sum.todo.isNotEmpty() && c.hasSsh(s)) {
                PillButton(
                    text = "Do the rest for me",
                    icon = LpIcons.bolt,
                    onClick = { c.adopt.autoSetup(s) },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.PRIMARY,
                    enabled = c.adopt.auto?.phase != AutoPhase.RUNNING,
                )
            }
        }
    }

    if (items.checking.isNotEmpty()) {
        PageCard(LpIcons.refresh, "Checking", "${plural(items.checking.size, "thing", "things")} being looked at", Lp.faint) {
            items.checking.forEach { SetupRow(it) } }
    }
    if (items.auto.isNotEmpty() || items.done.isNotEmpty()) {
        // Automatic rows are listed first, then done rows.
        PageCard(LpIcons.checkCircle, "Done for you", "${items.done.size} done", Lp.green) {
            items.auto.forEach { SetupRow(it) }
            items.done.forEach { SetupRow(it) } }
    }
    if (items.couldnt.isNotEmpty()) {
        PageCard(LpIcons.refresh, "Couldn't check", plural(items.couldnt.size, "thing", "things") + " to try again", Lp.faint) {
            items.couldnt.forEach { SetupRow(it) } }
    }
    if (items.offers.isNotEmpty()) {
        PageCard(LpIcons.plus, "You could also", "Optional, nothing needs it", Lp.green) { items.offers.forEach { SetupRow(it) } }
    }

    AutoSummaryBox(c, s)
    ControlPanelCard(c, s)
    RelayCard(c, s)

    // "On the server": the setup items the server itself lists.
    val ownSetup = c.pair.setupItems[s.id].orEmpty()
    // The server's own list is hidden for pair members.
    if (ownSetup.isNotEmpty() && s.paired?.isMember != true) {
        LpCard {
            CardTitle(LpIcons.home, "On the server", null) { Icon(LpIcons.home, null, Modifier.size(18.dp), tint = Lp.faint) }
            ownSetup.forEachIndexed { i, item ->
                EntryBox(first = i == 0) { SetupSectionItem(item, c, s) }
            }
        }
    }
}

/**
 * FINISH reads "Partly managed" here, while ManagedTag labels the same level "Finish setup".
 */
fun managedWords(l: ManagedLevel): String = when (l) {
    ManagedLevel.FULL -> "Fully managed"
    ManagedLevel.FINISH -> "Partly managed"
    ManagedLevel.MANUAL -> "Manual"
}

/** A ring filled to done/total, with the count in the middle. */
@Composable
fun ProgressRing(done: Int, total: Int, tint: Color, size: Dp = 52.dp, textSize: Int = 12) {
    // The track is the faint colour at 30% opacity, drawn as a full circle under the progress arc.
    val track = Lp.faint.copy(alpha = 0.3f)
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half the stroke width is inset on each side, so the stroke stays inside the box.
            val w = 5.dp.toPx()
            val inset = w / 2
            val arc = Size(this.size.width - w, this.size.height - w)
            val tl = Offset(inset, inset)
            drawArc(track, 0f, 360f, false, tl, arc, style = Stroke(width = w))
            if (total > 0) {
                // The arc starts at -90°, the top, and sweeps clockwise. Example: done 3 of total
                // 4 gives 270°. A total of 0 draws only the track, which avoids dividing by zero.
                drawArc(tint, -90f, 360f * done / total, false, tl, arc, style = Stroke(width = w, cap = StrokeCap.Round))
            }
        }
        Text("$done/$total", color = Lp.strong, fontSize = textSize.sp, fontWeight = FontWeight.Bold)
    }
}

/** One setup item the server lists: its mark, title and why, with the panel link while it is open. */
@Composable
private fun SetupSectionItem(item: org.zalvotix.admin.oneapp.SetupItem, c: Controller, s: Server) {
    // Item state is matched as text; done, unknown and skipped are the values given meaning here.
    val done = item.state == "done"
    Row(verticalAlignment = Alignment.CenterVertically) {
        StateMark(done, 22)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = if (done) Lp.strong else Lp.ink, style = MaterialTheme.typography.bodyLarge)
            // An unknown state keeps the reason and marks it as not known yet.
            Text(if (item.state == "unknown") "${item.why} (Not known yet.)" else item.why,
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // The Open button links to the panel path only for items that are neither done nor skipped
        // and whose howKind is panel.
        if (!done && item.state != "skipped" && item.howKind == "panel") {
            Spacer(Modifier.width(8.dp))
            PillButton("Open", LpIcons.external, { c.openPanel(s, item.howPath) }, Modifier, PillStyle.TONAL, compact = true)
        }
    }
}
