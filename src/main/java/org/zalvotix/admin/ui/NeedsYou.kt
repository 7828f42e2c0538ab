package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.AutoStep
import org.zalvotix.admin.app.ChangePhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

/**
 * Decides what a server needs from the user: the rows of the Needs list, and the circle, colour
 * and headline derived from those same rows.
 */
object NeedsYou {
    /**
     * sortedBy is stable, so servers and rows keep their order within the red and non-red groups.
     * chipsReady adds to the factsConfirmed check that rowsFor already makes.
     */
    fun rows(c: Controller): List<NeedRow> =
        c.liveServers()
            // Only servers whose facts are read (chipsReady) and confirmed (factsConfirmed).
            .filter { c.chipsReady(it) && c.factsConfirmed(it) }.flatMap { rowsFor(c, it) }
            // Red rows first.
            .sortedBy { if (it.tint == Lp.red) 0 else 1 }

    /** The server's access credentials and whether this device holds each. Shared by the Access
     *  panel and the Needs list. */
    fun access(c: Controller, s: Server): List<AccessPart> {
        val p = s.paired
        val login = c.sshMode[s.id] == SshMode.OK
        // Known means any SSH result has been recorded, including failures; login holds only for
        // OK.
        val known = c.sshMode[s.id] != null
        // A backup server without pairing info is judged from its backup-server entry: root holds
        // when this device signs in to it as root.
        val bs = p == null && c.backupServers.isBackupServer(s)
        val parts = ArrayList<AccessPart>()
        parts.add(AccessPart("login", "login", login, known = known))
        when {
            // Root is listed when the pairing reports it available, but it counts as held only
            // when this device signs in and "root" is among the pairing's logins.
            p != null && (p.rootAvailable || p.logins.contains("root")) ->
                parts.add(AccessPart("root", "root", login && p.logins.contains("root"), known = known))
            // The login name is the capability login when it isn't blank, else the server's
            // sshUser; root holds only when that name is "root".
            bs ->
                parts.add(AccessPart("root", "root", login && (c.caps.of(s)?.login?.takeIf { it.isNotBlank() } ?: s.sshUser) == "root", known = known))
        }
        val hasUnlock = p?.diskUnlock == true || s.unlock != null || (bs && c.backupServers.encrypted(s))
        if (hasUnlock) {
            // The unlock key always counts as known once held; otherwise it needs a known SSH
            // mode, no pending unlock and, for a backup server, a recorded unlock key.
            val unlockOk = c.unlockKeyHeld(s)
            // Not judged while an unlock is pending, nor for a backup server without an unlock key.
            parts.add(AccessPart("unlockkey", "unlock", unlockOk, null,
                unlockOk || (known && !c.pair.unlockIsPending(s) && (!bs || c.backupServers.unlockKey(s) != null))))
            // The disk password saved in LibreVault, next to the unlock key.
            val pwOk = c.savedUnlockInVault(s)
            // When missing, the disk password counts as known only with secrets available and the
            // to-do raised, so accessRows offers it only then.
            parts.add(AccessPart("diskpw", "disk password in LibreVault", pwOk, null, pwOk || (c.secretsAvailable && c.diskPasswordMissingToDo(s))))
        }
        return parts
    }

    fun rowsFor(c: Controller, s: Server): List<NeedRow> {
        val out = ArrayList<NeedRow>()
        val moving = c.serverMove.movedTo(s) != null
        // Members, moved servers and servers whose facts aren't confirmed get no rows.
        if (s.paired?.isMember != true && !moving && c.factsConfirmed(s)) {
            // While first run holds the server, it gets no rows at all, not even unreachable.
            if (c.firstRun.holding(s)) return out
            // An unreachable or locked server gets only that one row.
            when (c.reach[s.id]) {
                // Returning early skips every other check, so a down server shows one red row
                // whatever else is wrong.
                Reach.UNREACHABLE -> return listOf(
                    NeedRow(s, "down", LpIcons.warn, Lp.red, "Can't be reached", "Look",
                        go = rowsForAt(c, s, ServerSection.OVERVIEW)),
                )
                Reach.WAITING_UNLOCK -> return listOf(
                    NeedRow(s, "unlock", LpIcons.lock, Lp.amber, "Waiting for unlock", "Unlock",
                        go = rowsForAt(c, s, ServerSection.OVERVIEW)),
                )
                else -> Unit
            }

            val attention = c.attention(s.id)
            val mode = c.sshMode[s.id]
            // Sign-in rows are left out while auto-setup is settling.
            val settling = c.autoSetup.settling(s)
            if (!settling) {
                // The three branches are exclusive, so a server gets at most one sign-in row.
                if (c.backIn.awaitingFirstKey(s)) {
                    out.add(
                        NeedRow(s, "login", LpIcons.wrench, Lp.orange,
                            "Finish setting up: connect LibreVault",
                            "Connect", "LibreVault keeps this computer's way in to the server",
                            go = rowsForAt(c, s, ServerSection.KEYS)),
                    )
                } else if (c.reach[s.id] == Reach.ONLINE && c.sshNoteIsReach(s.id) &&
                    (mode == SshMode.AUTH_FAILED || mode == SshMode.ERROR)
                ) {
                    // The SSH note describes a connection failure, not a key problem.
                    out.add(
                        NeedRow(s, "login", LpIcons.warn, Lp.amber, "Can't reach ${s.name}'s app",
                            "Check again", c.sshNote[s.id],
                            go = { c.pair.forgetHeals(); c.check(s) }),
                    )
                } else if (c.reach[s.id] == Reach.ONLINE && (mode == SshMode.AUTH_FAILED ||
                        mode == SshMode.HOSTKEY ||
                        (mode == SshMode.KEY_LOCKED && !c.signInWaitsVault(s.id)))
                ) {
                    // Online but signing in fails: rejected, wrong host key, or a locked key that
                    // isn't waiting on the vault.
                    val note =
                        c.sshNote[s.id] ?: c.autoSetup.problems[s.id + ":LOGIN"]
                    // The subtitle is the SSH note when there is one, else the last auto-setup
                    // LOGIN problem, else none.
                    out.add(
                        NeedRow(s, "login", LpIcons.key, Lp.red, "Can't sign in",
                            "Fix", note, go = rowsForAt(c, s, ServerSection.KEYS)),
                    )
                }
            }

            if (attention.any { it.contains("Restart") }) {
                // Opens the server page's restart flow rather than restarting at once.
                out.add(
                    NeedRow(s, "restart", LpIcons.refresh, Lp.amber, "Restart needed", "Restart",
                        c.status[s.id]?.restartReason, go = {
                            c.openSection(s, ServerSection.OVERVIEW)
                            c.askRestart(s)
                        }),
                )
            }
            if (NeedsCount.ownBackupFailed(c, s)) {
                out.add(
                    NeedRow(s, "backup", LpIcons.drive, Lp.red, "Backup failed", "Look",
                        go = rowsForAt(c, s, ServerSection.HEALTH)),
                )
            }
            // The backup on an external backup server: failed is red, late is amber.
            NeedsCount.externalState(c, s)?.let { (ext, e) ->
                val red = NeedsCount.externalFailed(c, s)
                out.add(
                    NeedRow(s, "extbackup", LpIcons.drive,
                        if (red) Lp.red else Lp.amber,
                        if (red) "External backup failed" else "Backup late",
                        "Look",
                        "${ext.name}: ${e.note ?: "last backup ${BackupServerRead.age(e, c.p.now())}"}",
                        go = { c.openSection(ext, ServerSection.BACKUPS) }),
                )
            }
            // Sources backing up to this server: one counted row each for failed and late.
            val failedSources = NeedsCount.sourcesFailed(c, s)
            // The count feeds the circle and the headline, so 3 failed sources add 3, not 1.
            if (failedSources > 0) {
                out.add(
                    NeedRow(s, "bsfailed", LpIcons.drive, Lp.red,
                        if (failedSources == 1) "1 backup failed" else "$failedSources backups failed",
                        "Look", count = failedSources,
                        go = rowsForAt(c, s, ServerSection.BACKUPS)),
                )
            }
            val lateSources = NeedsCount.sourcesLate(c, s)
            if (lateSources > 0) {
                out.add(
                    NeedRow(s, "bslate", LpIcons.drive, Lp.amber,
                        if (lateSources == 1) "1 backup late" else "$lateSources backups late",
                        "Look", count = lateSources,
                        go = rowsForAt(c, s, ServerSection.BACKUPS)),
                )
            }
            // Automatic updates that stopped running, read from the live status.
            if (stuckUpdates(c, s).isNotEmpty()) {
                out.add(
                    NeedRow(s, "update", LpIcons.update, Lp.red, "Updates didn't run", "Update",
                        go = rowsForAt(c, s, ServerSection.OVERVIEW)),
                )
            }

            val dnsIssues = NeedsCount.dns(c, s)
            if (dnsIssues > 0) {
                out.add(
                    NeedRow(s, "dns", LpIcons.globe, Lp.amber,
                        if (dnsIssues == 1) "1 DNS record to fix" else "$dnsIssues DNS records to fix",
                        "Look", count = dnsIssues,
                        go = rowsForAt(c, s, ServerSection.DOMAINS)),
                )
            }

            val safety = NeedsCount.safety(c, s)
            // Without SSH on this device the safety checks can't be acted on, so no row is shown.
            if (safety > 0 && c.p.device.canRunSsh) {
                out.add(
                    NeedRow(s, "safety", LpIcons.shield, Lp.amber,
                        if (safety == 1) "1 safety check to look at" else "$safety safety checks to look at",
                        "Look", count = safety,
                        go = rowsForAt(c, s, ServerSection.SAFETY)),
                )
            }

            // Missing credentials.
            out.addAll(accessRows(c, s))

            // substringAfter returns the whole text when the prefix is absent, so "root login:
            // password unset" becomes "Password unset" and other text is only capitalized.
            c.patrol.rootLoginFailure(s)?.let { note ->
                // The failure text without its "root login: " prefix, capitalized.
                val quiet = note.substringAfter("root login: ")
                    .replaceFirstChar { it.uppercase() }
                out.add(
                    NeedRow(s, "rootlogin", LpIcons.lock, Lp.amber,
                        "Root login or password not set up", "Look",
                        quiet,
                        go = rowsForAt(c, s, ServerSection.LOGINS)),
                )
            }

            // One row per pending offer; each opens that offer.
            if (c.p.device.canRunSsh && !settling) {
                // Keys are "offer:" plus the kind id, so each kind shows at most once.
                for (offer in LinkOffers.pending(c, s)) {
                    out.add(
                        NeedRow(s, "offer:${offer.kind.id}",
                            if (offer.kind == AddKind.MAIL) LpIcons.mail else LpIcons.drive, Lp.orange,
                            offer.title, "Look",
                            go = { c.installer.openOffer(offer) }),
                    )
                }
            }

            // A pending "allow-app-key" change for this server, waiting in preview for the user's yes.
            val ask = c.adopt.change
            // `ask!!` below relies on this: askIsWaiting is true only when ask is non-null, and a
            // local val doesn't smart-cast through the boolean.
            val askIsWaiting = ask != null && ask.serverId == s.id && ask.stepId == "allow-app-key" &&
                ask.phase == ChangePhase.PREVIEW
            if (askIsWaiting) {
                out.add(
                    NeedRow(s, "allowkey", LpIcons.key, Lp.amber, ask!!.title,
                        "Look", "Waiting for your yes",
                        go = rowsForAt(c, s, ServerSection.SETUP)),
                )
            }

            // A pairing whose finish failed keeps the server out of auto setup until it is tried again.
            c.pair.finishing[s.id]?.takeIf { it != "Finishing setup" }?.let { why ->
                out.add(NeedRow(s, "finish", LpIcons.wrench, Lp.amber, "Finish setting up", "Try again", why,
                    go = { c.pair.retryFinish(s) }))
            }

            if (!settling) {
                autoRows(c, s, out)
            }

            val unknownKeys = NeedsCount.keysUnknown(c, s)
            if (unknownKeys > 0 && c.p.device.canRunSsh) {
                out.add(
                    NeedRow(s, "keys", LpIcons.key, Lp.amber,
                        if (unknownKeys == 1) "1 unknown key" else "$unknownKeys unknown keys",
                        "Look", "Keys on the server this app doesn't know", count = unknownKeys,
                        go = rowsForAt(c, s, ServerSection.KEYS)),
                )
            }

            if (c.p.device.canRunSsh) {
                val setup = NeedsCount.setupOwn(c, s)
                if (setup > 0) {
                    out.add(
                        NeedRow(s, "setup", LpIcons.wrench, Lp.amber,
                            if (setup == 1) "1 thing needs your attention" else "$setup things need your attention",
                            "Set up", "Setup", count = setup,
                            go = rowsForAt(c, s, ServerSection.SETUP)),
                    )
                }
            }

            // Remaining attention lines, without those already covered above (restart, backup,
            // the SSH note, key unlock).
            val liveOther = attention.filter {
                // These exclusions must match the tests above (the "Restart" check, the own backup
                // row, the SSH note), or the same problem shows as two rows.
                !it.contains("Restart") && !it.startsWith("Backup") && it != c.sshNote[s.id] &&
                    it != "Unlock your SSH key"
            }
            // More than two become one grouped row.
            if (liveOther.size > 2) {
                // For example, three remaining lines become one row "3 things need a look"; one or
                // two lines get a row each, keyed "a:" plus the text.
                out.add(
                    NeedRow(s, "attention", LpIcons.warn, Lp.amber,
                        "${liveOther.size} things need a look", "Look",
                        go = rowsForAt(c, s, ServerSection.HEALTH)),
                )
            } else liveOther.forEach { m ->
                out.add(NeedRow(s, "a:$m", LpIcons.warn, Lp.amber, m, "Look",
                    go = rowsForAt(c, s, ServerSection.HEALTH)))
            }
            // Red rows come first within one server; the stable sort keeps the order in which they
            // were added.
            return out.sortedBy { if (it.tint == Lp.red) 0 else 1 }
        }
        // Reached for members, servers being moved and servers with unconfirmed facts: always
        // empty.
        return out
    }

    /**
     * Rows for auto-setup steps that have a recorded problem and still need a run, each with a
     * "Try again" that re-runs that step. Only for paired servers that aren't members.
     */
    private fun autoRows(c: Controller, s: Server, out: MutableList<NeedRow>) {
        if (!c.p.device.canRunSsh) return
        val paired = s.paired
        if (paired == null || paired.isMember) return
        c.autoSetup.problems[s.id + ":LIBREVAULT"]?.let { lastErr ->
            val stuck = if (c.autoSetup.needs(s, AutoStep.LIBREVAULT)) lastErr else null
            if (stuck != null) out.add(
                NeedRow(s, "auto:librevault", LpIcons.lock, Lp.amber,
                    "LibreVault isn't on ${s.name}", "Try again", stuck,
                    go = autoRowsAgain(c, s, AutoStep.LIBREVAULT)),
            )
        }
        c.autoSetup.problems[s.id + ":JOIN_BACKUP"]?.let { lastErr ->
            val stuck = if (c.autoSetup.needs(s, AutoStep.JOIN_BACKUP)) lastErr else null
            if (stuck != null) out.add(
                NeedRow(s, "auto:joinbackup", LpIcons.drive, Lp.amber,
                    "${s.name} hasn't joined the LibreBackup", "Try again", stuck,
                    go = autoRowsAgain(c, s, AutoStep.JOIN_BACKUP)),
            )
        }
    }

    /**
     * The access half of the Needs list, one row per known but missing credential. None for
     * members, devices that can't run SSH, or while auto-setup is settling.
     */
    fun accessRows(c: Controller, s: Server): List<NeedRow> {
        if (s.paired?.isMember == true || !c.p.device.canRunSsh || c.autoSetup.settling(s)) return emptyList()
        val mode = c.sshMode[s.id]
        return access(c, s)
            .filter { it.known && !it.ok }
            .mapNotNull { accessRow(c, s, it, mode) }
    }

    /** One Needs row for one missing credential, only when this device signs in (mode OK). */
    private fun accessRow(c: Controller, s: Server, a: AccessPart, mode: SshMode?): NeedRow? {
        // Login problems are covered by the sign-in rows.
        if (a.key == "login") return null
        // Missing credentials are shown only while sign-in works; otherwise the sign-in rows speak
        // for the server.
        if (mode != SshMode.OK) return null
        return when (a.key) {
            "root" -> NeedRow(s, "access:root", LpIcons.key, Lp.amber, "Root login missing",
                "Fix", c.autoSetup.problems[s.id + ":ROOT"],
                go = { c.openSection(s, ServerSection.LOGINS) })
            "unlockkey" -> {
                val friendly = a.note?.replaceFirstChar { it.uppercase() } ?: c.autoSetup.problems[s.id + ":UNLOCK"]
                NeedRow(s, "access:unlockkey", LpIcons.unlock, Lp.amber, "Unlock key missing",
                    if (a.note != null) "Look" else "Fix", friendly,
                    go = { fixUnlockKey(c, s) })
            }
            "diskpw" -> {
                if (c.secretsAvailable && c.diskPasswordMissingToDo(s)) NeedRow(s, "access:diskpw", LpIcons.lock, Lp.amber, "Save the disk password for ${s.name}",
                    "Save it", "So it can restart and unlock by itself",
                    go = {
                        c.openSection(s, ServerSection.LOGINS)
                        c.diskUnlock.openSave(s)
                    },
                ) else null
            }
            else -> null
        }
    }

    /**
     * Adds this device's key to the server's disk unlock: through the backup server hub for a
     * backup server, over the pairing for a paired non-member, else as a proposed setup change.
     */
    fun fixUnlockKey(c: Controller, s: Server) {
        val p = s.paired
        // This is checked before the pairing, so a paired backup server still goes through the
        // backup-server route.
        if (c.backupServers.isBackupServer(s)) {
            // The result arrives later from the coroutine; the row stays until the check that
            // follows a success clears it.
            c.scope.launch {
                val err = c.backupServers.installUnlockKey(s)
                // The second argument marks the message as an error; the success text is shown
                // only when err is null.
                c.say(err ?: "Added this phone's key to ${s.name}'s disk unlock.", err != null)
                // On failure the Keys section opens; on success only this server is checked again,
                // so its access parts refresh.
                if (err != null) c.openSection(s, ServerSection.KEYS) else c.checkOne(s)
            }
        } else if (p != null && !p.isMember) {
            c.scope.launch {
                val err = c.pair.addPhoneKey(s)
                c.say(err ?: "Added this phone's key to ${s.name}'s disk unlock.", err != null)
                if (err != null) c.openSection(s, ServerSection.KEYS) else c.checkOne(s)
            }
        } else {
            // Members and unpaired servers end up here, with the key proposed as a change for the
            // user to accept.
            c.openSection(s, ServerSection.SETUP)
            c.adopt.proposeUnlockKey(s)
        }
    }

    /**
     * One server's circle. A member is judged on reachability alone; otherwise the rows decide:
     * red if any row is red, orange if all rows are orange, amber for any other rows, and green
     * only when there are none and the server is online.
     */
    fun circle(c: Controller, s: Server): ServerCircle {
        // A missing reach counts as UNKNOWN, which gives a member no circle.
        val reach = c.reach[s.id] ?: Reach.UNKNOWN
        if (s.paired?.isMember == true) {
            return when (reach) {
                Reach.UNREACHABLE -> ServerCircle(CircleState.RED)
                Reach.ONLINE -> ServerCircle(CircleState.GREEN)
                else -> ServerCircle(CircleState.NONE)
            }
        }
        val sr = rowsFor(c, s)
        val cnt = sr.sumOf { it.count }
        // A red circle counts only the red rows.
        if (sr.any { it.tint == Lp.red }) return ServerCircle(CircleState.RED, sr.filter { it.tint == Lp.red }.sumOf { it.count })
        // Orange needs every row to be orange; one amber row among orange ones makes it amber.
        if (sr.isNotEmpty() && sr.all { it.tint == Lp.orange }) return ServerCircle(CircleState.ORANGE, cnt)
        if (sr.isNotEmpty()) return ServerCircle(CircleState.AMBER, cnt)
        // No rows but not online, for example unknown reach or facts not yet confirmed, shows no
        // circle rather than green.
        return if (reach == Reach.ONLINE) ServerCircle(CircleState.GREEN) else ServerCircle(CircleState.NONE)
    }

    /**
     * A tap on a server's circle: with rows pending, a single row runs its own action and several
     * open the server's Needs screen; otherwise the server is selected unless it already is
     * selected or opened.
     */
    fun openCircle(c: Controller, s: Server) {
        val st = circle(c, s).state
        if (st == CircleState.AMBER || st == CircleState.RED || st == CircleState.ORANGE) {
            val rs = rowsFor(c, s)
            // Exactly one row runs its own action at once; the rows are recomputed here, not taken
            // from the circle.
            if (rs.size == 1) rs[0].go() else c.openNeeds(s)
        } else if (c.selected == s.id || c.opened == s.id) {
            // A tap on a server that is already selected or opened does nothing.
            return
        } else {
            c.select(s.id)
        }
    }

    /** Non-empty when the server's automatic updates are failing, read from the live status. */
    fun stuckUpdates(c: Controller, s: Server): List<String> =
        if (osUpdateFailing(c.status[s.id]?.lp?.osUpdateResult)) listOf("Automatic updates") else emptyList()

    /** The number of live, non-member servers with an update available or waiting. */
    fun updatesWaiting(c: Controller): Int =
        c.liveServers().count { s ->
            when {
                // Members never count, even when their pairing reports an update.
                s.paired?.isMember == true -> false
                // The pairing's flag takes precedence; the health document is read only when the
                // flag isn't set.
                s.paired?.updateAvailable == true -> true
                else -> (c.health.doc(s)?.updatesWaiting ?: 0) > 0
            }
        }

    /** Red if any row is red, else amber if any row isn't orange, else orange. */
    fun worst(rows: List<NeedRow>): Color = when {
        rows.any { it.tint == Lp.red } -> Lp.red
        // An empty list gives Lp.orange, because neither test matches; callers that need "nothing
        // to do" must check for emptiness themselves.
        rows.any { it.tint != Lp.orange } -> Lp.amber
        else -> Lp.orange
    }

    /**
     * The first red row and how many more things there are to do, else the summary of all rows.
     */
    fun headline(rows: List<NeedRow>): String {
        // This relies on the rows arriving red first, as rows() sorts them, so the first red row
        // is the one shown in the headline.
        val worstRow = rows.firstOrNull { it.tint == Lp.red }
        val total = rows.sumOf { it.count }
        if (worstRow == null) return summary(total)
        // For example, a red row with count 1 and rows totalling 5 gives "Backup failed on X · 4
        // more to do"; with no other rows the suffix is dropped.
        val more = total - worstRow.count
        return "${worstRow.title} on ${worstRow.server.name}" +
            if (more > 0) " · $more more to do" else ""
    }

    fun summary(n: Int): String = NeedsCount.needWords(n)

    /** Opens a section of the server's page. */
    private fun rowsForAt(c: Controller, s: Server, sec: ServerSection): () -> Unit = { c.openSection(s, sec) }

    /** "Try again" on an auto-setup problem row: re-runs just that step on the current copy of
     *  the server. */
    private fun autoRowsAgain(c: Controller, s: Server, step: AutoStep): () -> Unit = {
        c.scope.launch {
            // The server is looked up again by id so the step runs on current data, falling back
            // to the captured copy if it's no longer listed.
            c.autoSetup.run(c.servers.firstOrNull { it.id == s.id } ?: s, setOf(step))
        }
    }
}
