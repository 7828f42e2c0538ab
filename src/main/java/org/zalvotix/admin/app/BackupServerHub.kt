package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.health.BsDevice
import org.zalvotix.admin.health.BsDoc
import org.zalvotix.admin.health.BsKeyring
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * The LibreBackup servers the person runs, driving their `librebackup` CLI over SSH: which
 * servers are backup servers, the status document each one gives ([BsDoc]), which of them keeps
 * each ZalvoTix server's backups, this device's unlock key there, the people and devices on it,
 * device links, and a backup started by hand.
 */
class BackupServerHub(private val c: Controller) {
    /** serverId -> the last status document. */
    val docs = mutableStateMapOf<String, BsDoc>()
    /** serverId -> why the last read failed. */
    val errors = mutableStateMapOf<String, String>()
    /** serverId -> the sheet open on its backups section ("addadmin"). */
    val sheet = mutableStateMapOf<String, String>()
    /** serverId -> the device link made last, until it is shown. */
    val deviceLink = mutableStateMapOf<String, DeviceLink>()
    /** serverId -> a device invite is being made. */
    val deviceBusy = mutableStateMapOf<String, Boolean>()
    /** serverId -> why the last device invite failed. */
    val deviceError = mutableStateMapOf<String, String>()

    /** serverId -> how a source is being added there: "mine" or "hand". */
    val addMode = mutableStateMapOf<String, String>()
    /** serverId -> the form for adding a source the app can't sign in to. */
    private val hands = HashMap<String, HandAdd>()

    /** serverId -> whether its disk is encrypted, from its status. */
    private val encryptedBy = HashMap<String, Boolean>()
    /** serverId -> when it was last read. */
    private val polledAt = HashMap<String, Long>()

    /** Whether this device's key opens the server's disk unlock. */
    enum class UnlockKey { HAS, MISSING }

    /** A one-time link (with its code) that lets a device join the backup server. */
    class DeviceLink(val link: String, val code: String?, val lasts: String, val person: String? = null)

    // ── which servers ──────────────────────────────────────────────────────────────

    /** Does [s] run LibreBackup? */
    fun isBackupServer(s: Server): Boolean =
        Product.BACKUP.id in (s.apps ?: emptyList()) || docs.containsKey(s.id)

    /** A backup server that runs nothing else of ours (no ZalvoTix, not paired). */
    fun isBackupOnly(s: Server): Boolean =
        isBackupServer(s) && s.paired == null && Roles.has(s, Product.ZALVOTIX) != true

    /** Every backup server in the list. */
    fun backupServers(): List<Server> = c.servers.filter(::isBackupServer)

    /** The backup server's own id for this device's servers, if known. */
    fun idOf(s: Server): String? = docs[s.id]?.id ?: s.backupId

    /**
     * The backup server that keeps [s]'s backups, and its source entry there. A source moved away
     * from that server does not count.
     */
    fun sourceFor(s: Server): Pair<Server, BsSource>? {
        for (b in backupServers()) {
            if (b.id == s.id) continue
            val doc = docs[b.id] ?: continue
            val src = doc.sources.firstOrNull { x ->
                x.movedTo == null && (
                    (x.serverId != null && (x.serverId == s.id || x.serverId == s.backupId)) ||
                        (x.address != null && x.address.isNotBlank() && (x.address == s.host || x.address == s.privateHost)))
            } ?: continue
            return b to src
        }
        return null
    }

    // ── status documents ───────────────────────────────────────────────────────────

    fun doc(s: Server): BsDoc? = docs[s.id]

    /** Whether the server's disk is encrypted, as its status says. */
    fun encrypted(s: Server): Boolean = isBackupServer(s) && encryptedBy[s.id] == true

    /** The whole read, each part in its own marked section (see [BackupServerRead.doc]). */
    private val READ: String = fun(): String {
        val l = '$'
        return """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${l}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
command -v librebackup >/dev/null 2>&1 || { echo bs-no-cli; exit 127; }
echo '@@sources'; ${l}S librebackup source list --json 2>/dev/null
echo '@@drills'; ${l}S librebackup drill status --json 2>/dev/null
echo '@@alerts'; ${l}S librebackup alerts --json 2>/dev/null
echo '@@version'; ${l}S librebackup version --json 2>/dev/null
echo '@@devices'; ${l}S librebackup app devices --json 2>/dev/null
echo '@@endpoint'; ${l}S librebackup access endpoint 2>/dev/null
echo '@@vaultcopy'; ${l}S librebackup vault-copy list 2>/dev/null
echo '@@vaultserver'; ${l}S librebackup vault-copy server --json 2>/dev/null
echo '@@id'; ${l}S librebackup app id --json 2>/dev/null
echo '@@people'; ${l}S librebackup people list --json 2>/dev/null
echo '@@status'; ${l}S librebackup status --json 2>/dev/null
echo '@@notices'; ${l}S librebackup notices --json 2>/dev/null
echo '@@end'
"""
    }()

    /**
     * Reads the server's status again. Without [emit] a read newer than [POLL_MS] is kept; with
     * it the read always runs.
     */
    suspend fun poll(s: Server, emit: Boolean = false) {
        val now = c.p.now()
        if (!emit && docs.containsKey(s.id) && now - (polledAt[s.id] ?: 0L) < POLL_MS) return
        if (!c.hasSsh(s)) { errors[s.id] = "Needs an SSH login: add one in Edit."; return }
        polledAt[s.id] = now
        val r = c.caps.runAdmin(s, READ, 90)
        when {
            r.exit == 255 -> errors[s.id] = "Couldn't reach ${s.name} over SSH."
            r.out.contains("bs-no-cli") -> errors[s.id] = "LibreBackup isn't on ${s.name}."
            else -> {
                val doc = BackupServerRead.doc(r.out, now)
                if (doc == null) errors[s.id] = "${s.name} didn't answer. It may need a newer LibreBackup."
                else {
                    docs[s.id] = doc
                    errors.remove(s.id)
                    c.vaultCopy.reconcile(s, doc.vaultCopies)
                    BackupServerRead.sections(r.out)["status"]?.let { LpCli.json(it) }?.let { st ->
                        ((st["encrypted"] ?: st["disk_encrypted"]) as? JsonPrimitive)?.booleanOrNull?.let { encryptedBy[s.id] = it }
                    }
                    doc.keyring?.let { adoptKeyring(s, it) }
                }
            }
        }
    }

    /** Reads the server again in the background. */
    fun refresh(s: Server) {
        c.scope.launch { runCatching { poll(s, true) } }
    }

    /** One health row per source the server keeps, for its health page. */
    fun healthRows(s: Server): List<HealthRow> {
        val doc = docs[s.id] ?: return emptyList()
        val now = c.p.now()
        return doc.sources.map { x ->
            HealthRow(
                id = "backup:${x.name}",
                title = "Backups of ${x.name}",
                light = BackupServerRead.light(x),
                detail = listOfNotNull(
                    "Last ${BackupServerRead.age(x, now)}",
                    x.sizeBytes?.let { BackupServerRead.size(it) },
                    x.note?.takeIf { it.isNotBlank() },
                ).joinToString(" \u00b7 "),
            )
        }
    }

    /** Marks the notices [ids] read on the server (null: all of them); true when it took them. */
    suspend fun readNotices(s: Server, ids: List<String>?): Boolean {
        val words = if (ids == null) listOf("--all") else {
            val ok = ids.filter { Regex("[A-Za-z0-9_.-]{1,64}").matches(it) }
            if (ok.isEmpty()) return true
            ok
        }
        val r = c.caps.runAdmin(s, bs(listOf("notices", "read") + words + "--json"), 40)
        return r.exit == 0
    }

    // ── keys ───────────────────────────────────────────────────────────────────────

    /** This device among the server's devices: the one whose SSH key is the one we log in with. */
    private fun thisDevice(s: Server): BsDevice? {
        val fp = c.keys.fingerprint(s) ?: s.keyFp ?: return null
        return docs[s.id]?.deviceList?.firstOrNull { it.sshFp == fp }
    }

    /** Is this device among those [s] lists? */
    fun isThisDevice(s: Server, d: BsDevice): Boolean = thisDevice(s)?.id == d.id

    /** Whether this device's key opens [s]'s disk unlock; null when not known. */
    fun unlockKey(s: Server): UnlockKey? = when (thisDevice(s)?.unlockKey) {
        true -> UnlockKey.HAS
        false -> UnlockKey.MISSING
        null -> null
    }

    /** Adds this device's key to [s]'s disk unlock. Returns why it failed, or null. */
    suspend fun installUnlockKey(s: Server): String? {
        val pub = c.keys.publicLine(s) ?: return LibreVaultNeeded.line(c.secrets.status)
        val r = c.caps.runAdmin(s, bs(listOf("unlock", "add-key", "--json"), input = pub), 180)
        val err = when {
            r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
            else -> BackupServerRead.action(r.exit, plainText(r.out))
        }
        if (err == null) c.users.log(s, "Added this device's key to the disk unlock")
        poll(s, true)
        return err
    }

    /** Records what the server says it keeps of this device's keyring. */
    fun adoptKeyring(server: Server, k: BsKeyring) {
        val i = c.servers.indexOfFirst { it.id == server.id }
        if (i < 0) return
        val cur = c.servers[i]
        if (cur.keyringKept == k.kept && cur.keyringAt == k.at && cur.keyringChecked) return
        c.servers[i] = cur.copy(keyringKept = k.kept, keyringAt = k.at, keyringChecked = true)
        c.save()
    }

    // ── people and devices ─────────────────────────────────────────────────────────

    /** The people on [s]; empty when it lists none. */
    fun people(s: Server): List<BsPerson> = docs[s.id]?.people.orEmpty()

    /** The devices linked to [s]. */
    fun devices(s: Server): List<BsDevice> = docs[s.id]?.deviceList.orEmpty()

    /** Letters, digits, spaces, dots and dashes, 1 to 40 of them. */
    fun personNameOk(name: String): Boolean = PERSON.matches(name.trim())

    /**
     * Adds [name] as a person with [role] on [s]. [added] is told the server once the person is
     * there. Returns why it failed, or null.
     */
    suspend fun addPerson(s: Server, name: String, role: String, added: (Server) -> Unit = {}): String? {
        val who = name.trim()
        if (!personNameOk(who)) return "Letters, digits, spaces, dots and dashes."
        if (role !in setOf("admin", "member")) return "That role isn't known."
        if (people(s).any { it.name.equals(who, ignoreCase = true) }) return "${s.name} already has someone called $who."
        val r = c.caps.runAdmin(s, bs(listOf("people", "add", LpCli.flagText("name", who, 40), "--role=$role", "--json")), 60)
        val err = if (r.exit == 255) "Couldn't reach ${s.name} over SSH." else BackupServerRead.action(r.exit, plainText(r.out))
        poll(s, true)
        if (err == null) {
            c.users.log(s, "Added $who as $role")
            added(s)
        }
        return err
    }

    /** Adds [who] as an admin of [s]. Returns why it failed, or null. */
    suspend fun addAdmin(s: Server, who: String): String? = addPerson(s, who, "admin")

    /** Removes [person] from [s], with their devices. Returns why it failed, or null. */
    suspend fun removePerson(server: Server, person: BsPerson): String? {
        if (person.isOwner) return "The owner can't be removed."
        if (!ID.matches(person.id)) return "That person can't be removed here."
        val r = c.caps.runAdmin(server, bs(listOf("people", "remove", person.id, "--yes", "--json")), 60)
        val err = if (r.exit == 255) "Couldn't reach ${server.name} over SSH." else BackupServerRead.action(r.exit, plainText(r.out))
        if (err == null) c.users.log(server, "Removed ${person.name}")
        poll(server, true)
        return err
    }

    /** Unlinks [device] from [server]. Returns why it failed, or null. */
    suspend fun removeDevice(server: Server, device: BsDevice): String? {
        if (!ID.matches(device.id)) return "That device can't be removed here."
        if (isThisDevice(server, device)) return "This is the device you are using. Remove it from another one."
        val r = c.caps.runAdmin(server, bs(listOf("app", "remove", device.id, "--yes", "--json")), 60)
        val err = if (r.exit == 255) "Couldn't reach ${server.name} over SSH." else BackupServerRead.action(r.exit, plainText(r.out))
        if (err == null) c.users.log(server, "Removed the device ${device.name ?: device.id}")
        poll(server, true)
        return err
    }

    /**
     * Makes a one-time link for a new device on [s], for [person] when given, and keeps it in
     * [deviceLink] until shown. Returns why it failed, or null.
     */
    suspend fun makeDeviceLink(s: Server, person: BsPerson? = null): String? {
        if (person != null && !ID.matches(person.id)) return "That person can't get a device here."
        deviceBusy[s.id] = true
        try {
            val words = listOf("app", "pair", "--for", LINK_LASTS) +
                (person?.takeIf { !it.isOwner }?.let { listOf("--person", it.id) } ?: emptyList()) + "--json"
            val r = c.caps.runAdmin(s, bs(words), 70)
            if (r.exit == 255) return "Couldn't reach ${s.name}."
            val link = VaultLinkBackup.link(r.out) ?: return "${s.name} didn't make a link."
            val code = (LpCli.json(r.out)?.get("code") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            deviceLink[s.id] = DeviceLink(link, code, "1 hour", person?.name)
            sheet[s.id] = "devicelink"
            return null
        } finally {
            deviceBusy[s.id] = false
        }
    }

    /** Makes a device link for [p] (or for the owner when [listed] is empty). Returns why it failed, or null. */
    suspend fun inviteDevice(s: Server, p: BsPerson, listed: List<BsPerson>): String? {
        deviceError.remove(s.id)
        return makeDeviceLink(s, p.takeIf { listed.isNotEmpty() })
    }

    /**
     * Adds a device by hand: a link for the owner is made and shown, so it can be typed in on the
     * device. With [forPerson] the people sheet is opened instead, to pick who it is for.
     */
    suspend fun addByHand(server: Server, forPerson: Boolean) {
        if (forPerson) { sheet[server.id] = "addadmin"; return }
        makeDeviceLink(server)?.let { deviceError[server.id] = it }
    }

    // ── sources ────────────────────────────────────────────────────────────────────

    /** The typed address, code and name of a source added by hand, and how the adding stands. */
    class HandAdd {
        var address by mutableStateOf("")
        var code by mutableStateOf("")
        var name by mutableStateOf("")
        /** What the backup server saw at that address, to be checked before it is added. */
        var look by mutableStateOf<AcceptInstall?>(null)
        var error by mutableStateOf("")
        var done by mutableStateOf("")
        var busy by mutableStateOf(false)
    }

    /** The hand-add form of backup server [s]. */
    fun hand(s: Server): HandAdd = hands.getOrPut(s.id) { HandAdd() }

    /** Adds [o], one of the person's own servers, as a source of [s]. */
    suspend fun addSource(controller: Controller, s: Server, o: Server) {
        val link = controller.backupLink
        link.open(o, s)
        val err = link.run()
        if (err != null) controller.say(err, true)
        else {
            addMode.remove(s.id)
            controller.say(link.message)
        }
    }

    private fun handProblem(h: HandAdd): String? = when {
        !LinkRead.hostPortOk(h.address.trim()) && LinkRead.hostPort(h.address) == null -> "Type its address as it shows it, like backups.example.org:8443."
        !LinkRead.codeOk(h.code.trim().uppercase()) -> "The code has three groups of four letters and digits."
        !SOURCE.matches(h.name.trim()) -> "The name must be 3 to 40 lowercase letters, digits or dashes."
        else -> null
    }

    private fun addressOf(h: HandAdd): String = h.address.trim().let { a -> if (LinkRead.hostPortOk(a)) a else LinkRead.hostPort(a) ?: a }

    /** Asks [s] to look at the typed source, so its fingerprint can be checked before adding it. */
    suspend fun lookAtSource(s: Server) {
        val h = hand(s)
        handProblem(h)?.let { h.error = it; return }
        h.busy = true; h.error = ""
        try {
            val r = c.caps.runAdmin(s, bs(listOf("source", "look", "--address", addressOf(h),
                "--code", h.code.trim().uppercase(), "--json")), 90)
            if (r.exit == 255) { h.error = "Couldn't reach ${s.name} over SSH."; return }
            val res = LinkRead.accept(r.exit, plainText(r.out))
            h.look = res.install ?: run { h.error = LinkRead.words(res, "that server", s.name, h.name.trim()); null }
        } finally {
            h.busy = false
        }
    }

    /** Adds the source looked at, pinned to the fingerprint the person checked. */
    suspend fun addSourceByHand(s: Server) {
        val h = hand(s)
        val look = h.look ?: return
        handProblem(h)?.let { h.error = it; return }
        val name = h.name.trim()
        h.busy = true; h.error = ""
        try {
            val fp = look.fingerprint.removePrefix("SHA256:")
            val r = c.caps.runAdmin(s, bs(listOf("source", "accept", name, "--address", addressOf(h),
                "--code", h.code.trim().uppercase(), "--fingerprint", "SHA256:$fp", "--link", "auto", "--json")), 150)
            if (r.exit == 255) { h.error = "Couldn't reach ${s.name} over SSH."; return }
            val res = LinkRead.accept(r.exit, plainText(r.out))
            if (!res.ok) { h.error = LinkRead.words(res, look.name.ifBlank { "the server" }, s.name, name); return }
            c.users.log(s, "Added the source $name by hand")
            h.look = null; h.code = ""
            h.done = "$name is added to ${s.name}. Its first backup starts on its own schedule."
        } finally {
            h.busy = false
            refresh(s)
        }
    }

    // ── other ──────────────────────────────────────────────────────────────────────

    /** Starts a backup of [sourceName] on [b] now. Returns why it didn't start, or null. */
    suspend fun backUpNow(b: Server, sourceName: String): String? {
        if (!SOURCE.matches(sourceName)) return "That backup name can't be used."
        val r = c.caps.runAdmin(b, bs(listOf("source", "run", sourceName, "--json")), 60)
        val err = if (r.exit == 255) "Couldn't reach ${b.name} over SSH." else BackupServerRead.action(r.exit, plainText(r.out))
        if (err == null) c.users.log(b, "Started a backup of $sourceName")
        refresh(b)
        return err
    }

    /** Drops what is known about a removed server. */
    fun forget(id: String) {
        docs.remove(id); errors.remove(id); sheet.remove(id); deviceLink.remove(id)
        deviceBusy.remove(id); deviceError.remove(id); encryptedBy.remove(id); polledAt.remove(id)
        addMode.remove(id); hands.remove(id)
    }

    /** A `librebackup` run: plain words go in bare, any other word single-quoted; [input] on stdin. */
    private fun bs(words: List<String>, input: String? = null): String {
        require(words.none { '\n' in it }) { "bad words" }
        val line = words.joinToString(" ") { w -> if (LpCli.plain(w) || (w.startsWith("--") && w.contains("='"))) w else MoveCli.quote(w) }
        return buildString {
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n")
            if (input != null) append("printf '%s\\n' ").append(MoveCli.quote(input)).append(" | ")
            append("\$S timeout 120 librebackup ").append(line)
            if (input == null) append(" </dev/null")
            append(" 2>&1\n")
        }
    }

    private companion object {
        const val POLL_MS = 60_000L
        const val LINK_LASTS = "1h"
        val PERSON = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} .-]{0,39}")
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
        val SOURCE = Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]")
    }
}
