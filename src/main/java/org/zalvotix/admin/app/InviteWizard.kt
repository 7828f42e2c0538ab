package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ui.AppNames

// Add a person: a name and a server, which apps, then the invite.

class InviteWizard(private val c: Controller) {
    /**
     * Step 1 asks for the name and server, step 2 for the apps, and step 3 shows the job and its
     * result.
     */
    var step by mutableStateOf(1)
    var name by mutableStateOf("")
    var serverId by mutableStateOf<String?>(null)
    var choice by mutableStateOf(InviteChoice.EVERYDAY)
    val picked = mutableStateListOf<String>()

    enum class Phase { ASK, WORKING, READY, FAILED }

    var phase by mutableStateOf(Phase.ASK)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var invite by mutableStateOf<People.Invite?>(null)
        private set
    val steps = mutableStateListOf<TaskStep>()

    // The device link, when the invite was made on a Backup box.
    var backupLink by mutableStateOf<BackupServerHub.DeviceLink?>(null)
        private set

    // The label of the step now running.
    val currentStep: String? get() = steps.lastOrNull { it.state == JobStep.ACTIVE }?.label

    // Can we run people/add on it: not a box we are only a member of, it runs ZalvoTix or is paired, and the people hub can invite there.
    fun canInvite(s: Server): Boolean = s.paired?.isMember != true &&
        (s.runsZalvoTix == true || s.paired != null) && c.peopleHub.canInvite(s)

    // Backup boxes invite their own way: the person is made an admin there and gets a device link. This needs SSH to the box.
    fun backupInvite(s: Server): Boolean =
        s.paired?.isMember != true && c.backupServers.isBackupServer(s) && c.hasSsh(s)

    // Whether the chosen server takes a backup invite.
    val forBackup: Boolean get() = server?.let { backupInvite(it) } ?: false

    // Machines you could invite on: the app boxes you run things from first, the Backup boxes after.
    fun servers(): List<Server> = c.servers.filter { canInvite(it) } + c.servers.filter { backupInvite(it) }
    /**
     * With no serverId, or one that matches nothing, this falls back to the sole candidate. It is
     * null when there are none or several.
     */
    val server: Server? get() = c.servers.firstOrNull { it.id == serverId } ?: servers().singleOrNull()

    // Step 1 only shows the host chooser when there's a genuine choice to make.
    val asksServer: Boolean get() = servers().size > 1

    fun start(preferred: Server? = null) {
        reset()
        // The preferred server is used only if it qualifies for either kind of invite. Otherwise
        // the first candidate is used, or null when there is none.
        serverId = preferred?.takeIf { canInvite(it) || backupInvite(it) }?.id ?: servers().firstOrNull()?.id
        c.go(Screen.Invite)
    }

    fun reset() {
        step = 1
        name = ""
        serverId = null
        choice = InviteChoice.EVERYDAY
        picked.clear()
        phase = Phase.ASK
        error = null
        invite = null
        backupLink = null
        steps.clear()
    }

    fun apps(s: Server): List<InviteApp> {
        val tiles = c.pair.tiles[s.id].orEmpty()
        // A blank tile title falls back to the app's pretty name.
        val all = if (tiles.isNotEmpty()) tiles.map { InviteApp(it.app, it.title.ifBlank { pretty(it.app) }) }
        else (s.apps.orEmpty()).map { InviteApp(it, pretty(it)) }
        // When the same app appears twice, the first entry is kept.
        return all.distinctBy { it.id }
    }

    // Everyday apps: all but the infrastructure ones in INFRA.
    fun everyday(s: Server): List<InviteApp> = apps(s).filterNot { it.id in INFRA }

    fun vault(s: Server): List<InviteApp> = apps(s).filter { isVault(it.id) }

    fun given(s: Server): List<InviteApp> = when (choice) {
        InviteChoice.EVERYDAY -> everyday(s)
        InviteChoice.EVERYTHING, InviteChoice.ADMIN -> apps(s)
        // Vaults are given even when unticked.
        InviteChoice.PICK -> apps(s).filter { it.id in picked || isVault(it.id) }
    }

    val nameOk: Boolean get() = username(name).isNotEmpty()
    /**
     * Only step 1 gates Next.
     */
    fun canNext(): Boolean = if (step == 1) nameOk && server != null else true

    fun canMake(): Boolean {
        val s = server ?: return false
        if (backupInvite(s)) return c.backupServers.personNameOk(name)
        // PICK with nothing ticked still passes when the server lists no apps. Vaults count toward
        // given(), so a server with a vault always passes.
        return nameOk && (choice != InviteChoice.PICK || given(s).isNotEmpty() || apps(s).isEmpty())
    }

    fun next() { if (step == 1 && canNext()) step = 2 }

    // Back steps through the questions and is swallowed while the job runs; false when there is nothing to go back to.
    fun back(): Boolean {
        // This returns true so the caller treats Back as handled while a job runs.
        if (phase == Phase.WORKING) return true
        if (step > 1) {
            step--
            if (step < 3) {
                phase = Phase.ASK
                error = null
            }
            return true
        }
        return false
    }

    fun toggle(app: String) { if (picked.contains(app)) picked.remove(app) else picked.add(app) }

    suspend fun make() {
        val s = server ?: return
        // The WORKING check stops a second tap from starting a parallel run.
        if (phase == Phase.WORKING || !canMake()) return
        phase = Phase.WORKING
        error = null
        invite = null
        backupLink = null
        steps.clear()
        step = 3
        val user = username(name)

        // A Backup box: an admin, then a device link for them.
        if (backupInvite(s)) { makeForBackup(s, ::makeBegin, ::makeFail); return }

        try {
        val hub = c.peopleHub

        // Load the people first; with no sign-in app there, install one and load again.
        hub.load(s)
        if (hub.noSignIn[s.id] == true) {
            makeBegin("Setting up one login for your apps")
            c.installAppQuiet(s, "authelia")?.let { makeFail(it); return }
            hub.load(s)
            // Still no sign-in means the install didn't take.
            if (hub.noSignIn[s.id] == true)
                return makeFail("The login for your apps didn't finish setting up on ${s.name}. Try again in a minute.")
        }

        // Stop if the person already has an account, or if the list couldn't be read outside the demo.
        val people = hub.people[s.id] ?: if (c.demo) emptyList()
            else return makeFail("Couldn't read who already has an account on ${s.name}, so nothing was made. Check the connection and try again.")
        people.find { it.username == user }?.let { there ->
            val shown = there.name.ifBlank { there.username }
            val role = if (there.admin) "an administrator" else "a member"
            val they = if (there.apps.isEmpty()) "" else ", with ${there.apps.joinToString(", ")}"
            return makeFail("$shown ($user) already has an account on ${s.name}: $role$they. " +
                "Nothing was changed. Invite them from the People page, or use a different name for a new person.")
        }

        makeBegin("Making ${display(name)}'s account")
        addPerson(s, user)?.let { makeFail(it); return }

        makeBegin("Making the invite")
        val err = hub.invite(s, user, "")
        // Only an invite tagged with this server's id counts, so a leftover invite for another
        // server is never shown as this one.
        val inv = hub.invite?.takeIf { (id, _) -> id == s.id }?.second
        if (err != null || inv == null) return makeFail(err ?: "${s.name} didn't make the invite.")

        invite = inv
        // No makeBegin follows the last step, so it is closed here.
        steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
        hub.watch(s)
        phase = Phase.READY
        } catch (e: Exception) {
            // Always say something: the exception's class name only.
            makeFail("Stopped (${e::class.simpleName}).")
        }
    }

    private fun makeBegin(label: String) {
        steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
        steps += TaskStep(label).also { it.state = JobStep.ACTIVE; it.startedAt = c.p.now() }
    }

    private fun makeFail(why: String) {
        steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.FAILED }
        error = why
        phase = Phase.FAILED
    }

    // Make the person an admin on a Backup box, then a device link for them. Someone already there is reported, not changed.
    private suspend fun makeForBackup(
        s: Server,
        begin: (String) -> Unit,
        fail: (String) -> Unit,
    ) {
        val hub = c.backupServers
        val who = display(name)
        try {
            hub.poll(s, true)
            // Matching is on the display name, ignoring case.
            val there = hub.people(s).firstOrNull { it.name.equals(who, ignoreCase = true) }
            if (there != null) {
                val role = if (there.isOwner) "the owner" else "an admin"
                return fail("${there.name} is already $role of ${s.name}. Nothing was changed. " +
                    "Use Add a device to give them another phone or computer.")
            }
            begin("Adding $who as an admin")
            hub.addAdmin(s, who)?.let { return fail(it) }
            // The newest matching entry is taken as the one just added.
            val made = hub.people(s).lastOrNull { it.name.equals(who, ignoreCase = true) }
                ?: return fail("${s.name} added $who but didn't list them. Open its People card and use Invite a device on their row.")
            begin("Making the invite")
            hub.makeDeviceLink(s, made)?.let { return fail(it) }
            // The link is taken here, out of the hub's sheet.
            hub.sheet.remove(s.id)
            val link = hub.deviceLink.remove(s.id)
                ?: return fail("${s.name} didn't make the invite.")
            backupLink = link
            steps.lastOrNull { it.state == JobStep.ACTIVE }?.let { it.state = JobStep.DONE; it.endedAt = c.p.now() }
            phase = Phase.READY
        } catch (e: Exception) {
            fail("Stopped (${e::class.simpleName}).")
        }
    }

    private suspend fun addPerson(s: Server, user: String): String? {
        val apps = when (choice) {
            InviteChoice.EVERYDAY -> everyday(s).map { it.id }.joinToString(",")
            InviteChoice.EVERYTHING, InviteChoice.ADMIN -> "all"
            // The picked apps, plus any vaults.
            InviteChoice.PICK -> (picked + vault(s).map { it.id }).distinct().joinToString(",")
        }
        val apply = mutableListOf("people", "add", user)
        // The name flag is skipped when quoting would leave it empty.
        display(name).takeIf { it.isNotEmpty() && LpCli.quoted(it) != "''" }?.let { apply += LpCli.flagText("name", it) }
        // If any id fails plainValue, the whole flag is dropped rather than sending part of the
        // list. An empty EVERYDAY list sends no flag either.
        if (apps.isNotBlank() && apps.split(",").all { LpCli.plainValue(it) }) apply += "--apps=$apps"
        if (choice == InviteChoice.ADMIN) apply += "--admin"
        // This is checked before anything runs on the box, so nothing is half made.
        if (c.peopleHub.viaApiPublic(s)) return "${s.name} needs an SSH login from this device to make a new person."
        val r = c.health.lp(s, *apply.toTypedArray(), timeoutSec = 180)
        // The reason shown is the last non-blank output line, trimmed and cut to 160 characters.
        if (r.exit != 0) return r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(160) ?: "${s.name} refused."
        c.users.log(s, "Added the person $user")
        // Reloaded so the person list includes the new account.
        c.peopleHub.load(s)
        return null
    }

    // Make a fresh invite in place of an open one.
    suspend fun resend(s: Server, inv: People.OpenInvite) {
        reset()
        serverId = s.id
        name = inv.person
        step = 3
        phase = Phase.WORKING
        c.go(Screen.Invite)
        val start = TaskStep("Making the invite").also { it.state = JobStep.ACTIVE }
        steps += start
        try {
        // The old one goes first, so this never leaves two live invites out for one person. If that fails we have not made the second.
        c.peopleHub.cancelInvite(s, inv.id)?.let {
            // steps.last() is the single step added above.
            steps.last().state = JobStep.FAILED
            error = "$it No new invite was made."
            phase = Phase.FAILED
            return
        }
        val err = c.peopleHub.invite(s, inv.person, inv.deviceName)
        val fresh = c.peopleHub.invite?.takeIf { (id, _) -> id == s.id }?.second
        if (err != null || fresh == null) {
            steps.last().state = JobStep.FAILED
            error = err ?: "${s.name} didn't make the invite."
            phase = Phase.FAILED
            return
        }
        invite = fresh
        steps.last().state = JobStep.DONE
        phase = Phase.READY
        c.peopleHub.watch(s)
        } catch (e: Exception) {
            steps.last().state = JobStep.FAILED
            error = "Stopped (${e::class.simpleName})."
            phase = Phase.FAILED
        }
    }

    fun finish(s: Server?) {
        // Cleared so the next run cannot pick up this invite through the id check after invite().
        c.peopleHub.invite = null
        // The target is read before reset(), because reset() clears serverId and server would then
        // fall back to whatever single candidate is left.
        val to = s ?: server
        reset()
        if (to != null) c.openSection(to, if (backupInvite(to)) ServerSection.BACKUPS else ServerSection.PEOPLE) else c.go(Screen.Home)
    }

    // A username is ASCII letters, digits and dashes; the display name is the typed name with its spaces tidied.
    companion object {
        val INFRA = setOf("authelia", "traefik", "portainer", "adguard", "adguardhome", "pihole", "wireguard", "wg-easy", "wgeasy", "crowdsec", "uptimekuma", "uptime-kuma", "grafana", "prometheus", "netdata", "dozzle", "glances", "watchtower", "librebackup", "backupsink", "zalvotix", "cloudflared", "dockge", "headscale", "cadvisor", "node-exporter", "loki", "alertmanager", "ntfy")

        /**
         * "librevault_2" counts as a vault, and "librevaultx" does not.
         */
        fun isVault(id: String): Boolean = id == "librevault" || id.startsWith("librevault_")

        private fun pretty(app: String) = AppNames.of(app)

        /**
         * Example: " Anna María " gives "anna-mar-a": the space and the non-ASCII "í" each become
         * a dash, runs of dashes fold to one, and end dashes go. The result is capped at 32
         * characters. A name with no ASCII letters or digits gives "", which fails nameOk.
         */
        fun username(name: String): String = name.trim().lowercase()
            .map { if (it.isLetterOrDigit() && it.code < 0x80) it else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-').take(32)

        /**
         * Example: "  Ann   Lee " gives "Ann Lee". The result is capped at 40 characters.
         */
        fun display(name: String): String = name.trim().replace(Regex("\\s+"), " ").take(40)

        // The display name, only when it is non-empty and LpCli takes it as a plain value.
        fun displayWord(name: String): String? = display(name).takeIf { it.isNotEmpty() && LpCli.plainValue(it) }
    }
}
