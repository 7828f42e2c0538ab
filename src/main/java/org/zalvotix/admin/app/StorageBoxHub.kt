package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageBoxApi
import org.zalvotix.admin.storagebox.StorageBoxFailure
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Storage Box off-site backups: one sub-account per server on a Hetzner storage box,
 * reached with our own Hetzner token, and the server's own backup location pointed at it.
 */
class StorageBoxHub(private val c: Controller) {

    val links = mutableStateMapOf<String, BoxLink>()
    val busy = mutableStateMapOf<String, String>()
    val notes = mutableStateMapOf<String, String>()
    /** serverId -> the steps of the last action so far. */
    val steps = mutableStateMapOf<String, List<String>>()

    /** A public ed25519 key alone on a line. */
    private val PUBKEY = Regex("^(ssh-ed25519 [A-Za-z0-9+/=]{40,}( \\S+)?)\$")

    val boxes = mutableStateListOf<StorageBox>()
    var boxesError by mutableStateOf("")
    var boxesLoaded by mutableStateOf(false)

    /** One row of `backup location list`: index, name, type and enabled. */
    private val LIST_ROW = Regex("""^\[(\d+)]\s+(.+?)\s+[—-]+\s+type=(\w+),\s*enabled=(\w+)""")

    internal fun step(s: Server, text: String) {
        busy[s.id] = text
        steps[s.id] = (steps[s.id].orEmpty() + text)
    }

    /**
     * Remember how this server signs into the box, under "storagebox:" + the server id
     * in the company keys. A failure to save is ignored.
     */
    private fun keepLogin(s: Server, sub: SubAccount, password: String, key: Boolean = keyed(s)) {
        val doc = buildJsonObject {
            put("username", sub.username)
            put("host", sub.host)
            put("port", SSH_PORT)
            put("home", sub.home)
            put("password", password)
            put("key", key)
        }
        runCatching { c.companyKeys.save("storagebox:${s.id}", doc.toString()) }
    }

    /** Does the kept login for this server say it signs in with a key? */
    fun keyed(s: Server): Boolean = runCatching {
        val raw = c.companyKeys.get("storagebox:${s.id}") ?: return false
        (Json.parseToJsonElement(raw) as? JsonObject)?.get("key")?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)

    /** The location document the server's `backup location apply --json` reads. */
    private fun locationDoc(index: Int?, sub: SubAccount, host: String, password: String, auth: String): JsonObject =
        placeDoc(index, StorageBoxNames.locationName(sub.username), host, SSH_PORT, sub.username, "/zalvotix", password, auth)

    /** The same document for any SFTP place: [name], [host], [port], [user] and [path]. */
    private fun placeDoc(index: Int?, name: String, host: String, port: Int, user: String, path: String, password: String, auth: String): JsonObject =
        buildJsonObject {
            if (index != null) put("index", index)
            put("name", name)
            put("type", "sftp")
            put("ssh_host", host)
            put("ssh_port", port)
            put("ssh_user", user)
            put("ssh_path", path)
            put("ssh_auth", auth)
            put("ssh_pass", password)
            put("enabled", true)
            put("init", true)
        }

    /**
     * Make the server's own key, let it into the sub-account, and switch the location to it.
     * null = done; otherwise a note on why it still signs in with the password.
     */
    private suspend fun switchToKey(s: Server, sub: SubAccount, host: String, password: String): String? {
        val remote = readRemote(s) ?: return "Signing in with the password for now."
        step(s, "Making ${s.name}'s backup key…")
        val gen = c.caps.run(s, LpCli.script(arrayOf("backup", "location", "ssh-key-generate", remote.index.toString()), 60), 75)
        val pub = gen.out.lineSequence().map { it.trim() }
            .firstNotNullOfOrNull { PUBKEY.find(it)?.value }
            ?: c.caps.run(s, LpCli.script(arrayOf("backup", "location", "ssh-key-public", remote.index.toString()), 30), 45).out
                .lineSequence().map { it.trim() }
                .firstNotNullOfOrNull { PUBKEY.find(it)?.value }
            ?: return "Signing in with the password for now: ${s.name} did not give its key."
        step(s, "Letting the key into the sub-account…")
        // Installs the key by signing in with the password; the password reaches ssh through SSH_ASKPASS.
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "pw=\$(cat <<'LP_BOX_EOF_9c1e'\n$password\nLP_BOX_EOF_9c1e\n)\n" +
            "d=\$(mktemp -d) || exit 1; trap 'rm -rf \"\$d\"' EXIT\n" +
            "printf '#!/bin/sh\\nprintf \"%%s\\\\n\" \"\$LP_BOX_PW\"\\n' > \"\$d/ap\"; chmod 700 \"\$d/ap\"\n" +
            "printf '%s\\n' '$pub' | LP_BOX_PW=\"\$pw\" SSH_ASKPASS=\"\$d/ap\" SSH_ASKPASS_REQUIRE=force DISPLAY=none " +
            "timeout 40 ssh -p 23 -o BatchMode=no -o PubkeyAuthentication=no " +
            "-o PreferredAuthentications=password,keyboard-interactive " +
            "-o StrictHostKeyChecking=accept-new -o UserKnownHostsFile=\"\$d/kh\" ${sub.username}@$host " +
            "install-ssh-key 2>&1\n" +
            "echo \"lp-key-rc=\$?\"\n"
        val r = c.caps.run(s, script, 60)
        if (!r.out.contains("lp-key-rc=0")) {
            return "Signing in with the password for now: the box did not take the key."
        }
        step(s, "Switching ${s.name} to the key and testing the connection…")
        val keyErr = applyRemote(s, locationDoc(remote.index, sub, host, password, "key"))
        if (keyErr == null) {
            keepLogin(s, sub, password, key = true)
            return null
        }
        // The key did not work: put the password back.
        applyRemote(s, locationDoc(remote.index, sub, host, password, "password"))
        return "Signing in with the password for now: the key did not work ($keyErr)"
    }

    /**
     * The line for the servers card: does this server back up to a Hetzner box? Read from
     * what this device knows, or, before any look, from the kept login.
     */
    fun outsideCopy(s: Server): String? {
        val linked = links[s.id]?.let { it.remote != null }
            ?: run {
                if (!c.companyKeys.ready) return@run false
                runCatching { c.companyKeys.get("storagebox:${s.id}") != null }
                    .getOrDefault(false)
            }
        return if (linked) "Outside copy: Hetzner box" else null
    }

    /** The linked Hetzner account: the cloud link first, else the storage link. */
    val accountKey: String?
        get() = c.providers.accountsOf(LINKED).firstOrNull()
            ?: c.providers.accountsOf(PROVIDER).firstOrNull()

    val connected: Boolean get() = accountKey != null

    /** Our storage company client, or null when no non-blank token is stored. */
    internal fun api(): StorageCompany? {
        val account = accountKey ?: return null
        val creds = c.providers.stored(account) ?: return null
        val token = creds["token"]?.takeIf { it.isNotBlank() } ?: return null
        return StorageBoxApi(
            c.p.http, token,
            c.providers.bases[PROVIDER] ?: "https://api.hetzner.com/v1",
            { c.p.sleep(it) },
        )
    }

    private fun why(e: Exception): String = when (e) {
        is StorageBoxFailure -> e.message ?: "The storage company said no."
        else -> "Couldn't reach the storage company. Check your internet connection and try again."
    }

    /** Why we cannot act on a server right now, or null. */
    fun blocker(s: Server): String? {
        c.serverMove.movedTag(s)?.let { return it }
        if (!connected) return "Link Hetzner first."
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        if (api() == null) return "The Hetzner token is missing from LibreVault. Link Hetzner again."
        if (!c.hasSsh(s)) return "This device can't log in to ${s.name} yet."
        val caps = c.caps.of(s)
        if (isBs(s)) return BS_OWN
        if (caps != null && caps.basic) return "${s.name} doesn't run ZalvoTix, so it can't send backups this way."
        if (caps != null && !LpCli.atLeast(caps.lpVersion ?: "0", APPLY_NEEDS)) return UPDATE_FIRST
        if (caps != null && !caps.canAct) return caps.sudoNote ?: "This login can't run ZalvoTix commands."
        return null
    }

    /** This server is a Backup Server running LibreBackup. */
    fun isBs(s: Server) = c.backupServers.isBackupServer(s)

    /** The server kind, for what we ask of it. */
    internal fun kindOf(s: Server) = if (isBs(s)) "backupserver" else "server"

    /** Reload the box list and this server's own setup. */
    suspend fun refresh(s: Server) {
        val a = api() ?: return
        if (busy[s.id] != null) return
        busy[s.id] = "Looking…"
        try {
            val (list, found) = withContext(c.p.io) {
                val all = a.boxes()
                val tag = StorageBoxNames.serverLabel(s.id)
                all to all.firstNotNullOfOrNull { box ->
                    a.subaccounts(box.id).firstOrNull { it.ours && it.serverId == tag }?.let { box to it }
                }
            }
            boxes.clear()
            boxes.addAll(list)
            boxesError = ""
            boxesLoaded = true
            // Only a server we can reach is asked; a basic one runs none of this.
            val remote = when {
                c.serverMove.movedTo(s) != null -> null
                !c.hasSsh(s) -> null
                isBs(s) -> readRemote(s)
                c.caps.of(s)?.basic == true -> null
                else -> readRemote(s)
            }
            links[s.id] = BoxLink(found?.second, found?.first, remote, c.p.now().toLong())
        } catch (e: Exception) {
            boxesError = why(e)
            boxesLoaded = true
        } finally {
            busy.remove(s.id)
        }
    }

    /** The storage box location the server itself names, or null when it names none. */
    private suspend fun readRemote(s: Server): BoxRemote? {
        // A Backup Server is asked for its own LibreBackup off-site copy.
        if (isBs(s)) {
            val r = c.caps.run(s,
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "\$S librebackup offsite show --json 2>&1\n", 40)
            val doc = LpCli.json(r.out) ?: return null
            val configured = (doc["configured"] as? JsonPrimitive)?.booleanOrNull == true
            if (!configured) return null
            val label = (doc["label"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (!label.startsWith("Storage Box ")) return null
            val ok = (doc["ok"] as? JsonPrimitive)?.booleanOrNull
            val lastMs = Iso.parse((doc["last_ok"] as? JsonPrimitive)?.contentOrNull)
            return BoxRemote(
                0, label, true, lastMs,
                if (ok == false)
                    (doc["error"] as? JsonPrimitive)?.contentOrNull ?: "The last copy did not finish"
                else null,
            )
        }
        val r = c.caps.run(s, LpCli.script(arrayOf("backup", "location", "list"), 40), 55)
        val row = r.out.lineSequence().mapNotNull { LIST_ROW.find(it.trim()) }
            .firstOrNull { it.groupValues[2].startsWith("Storage Box ", ignoreCase = true) && it.groupValues[3] == "sftp" }
            ?: return null
        val name = row.groupValues[2]
        // The newest backup at that location, from `backup status --json`.
        val st = c.caps.run(s, LpCli.script(arrayOf("backup", "status", "--json"), 90), 105)
        val doc = LpCli.json(st.out)
        val apps = doc?.get("apps") as? JsonArray ?: emptyList()
        var newest: Long? = null
        for (app in apps) {
            val o = app as? JsonObject ?: continue
            val loc = (o["location"] as? JsonObject)?.get("name")?.let { (it as? JsonPrimitive)?.contentOrNull }
                ?: continue
            if (loc == name) {
                val d = Iso.parse((o["newest"] as? JsonPrimitive)?.contentOrNull)
                if (d != null && (newest == null || d > newest)) newest = d
            }
        }
        return BoxRemote(row.groupValues[1].toInt(), name, row.groupValues[4] == "yes", newest)
    }

    /**
     * The script that pipes a location document to the server's own
     * `backup location apply --json`, as the ZalvoTix manager user when there is one.
     */
    private fun jsonScript(doc: String): String {
        val run = "env LP_NO_BANNER=1 timeout 150 zalvotix backup location apply --json"
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "doc=\$(cat <<'LP_BOX_EOF_9c1e'\n$doc\nLP_BOX_EOF_9c1e\n)\n" +
            "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
            "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then printf '%s' \"\$doc\" | \$S runuser -u \"\$mgr\" -- $run; " +
            "else printf '%s' \"\$doc\" | $run; fi\n" +
            "echo \"lp-apply-rc=\$?\"\n"
    }

    /** Apply a location document on the server. null = applied; otherwise why. */
    private suspend fun applyRemote(s: Server, doc: JsonObject): String? {
        if (isBs(s)) return applyBackupServer(s, doc)
        val r = c.caps.run(s, jsonScript(doc.toString()), 170)
        if (r.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."
        // The answer is the last JSON line carrying "ok".
        val out = r.out.lineSequence()
            .filter { it.trimStart().startsWith("{") && it.contains("\"ok\"") }
            .lastOrNull().orEmpty()
        val answer = LpCli.json(out)
            ?: return when {
                "Invalid location action" in r.out ->
                    "This server's ZalvoTix is too old to set up a storage box from here. Update it first."
                else -> "${s.name} didn't answer."
            }
        if ((answer["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            return (answer["error"] as? JsonPrimitive)?.contentOrNull
                ?: "${s.name} refused the backup location."
        }
        // Saved and enabled, but the folder on the box could not be opened.
        if ((answer["initialised"] as? JsonPrimitive)?.booleanOrNull != true &&
            (answer["enabled"] as? JsonPrimitive)?.booleanOrNull == true
        ) {
            return "${s.name} couldn't open the folder on the box. " +
                "Check that the box has SSH support on, then use Reset password to try again."
        }
        return null
    }

    /**
     * Points [s]'s backup location at a lost server's backups, so a restore can read them: with
     * the storage box login kept for [lostId]. null = opened; otherwise why.
     */
    internal suspend fun openKept(s: Server, lostId: String): String? {
        val o = c.companyKeys.get("storagebox:$lostId")?.let { runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull() }
            ?: return "No storage box login is kept here for that server."
        fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return openPlace(s, StorageBoxNames.locationName(str("username")), str("host"), SSH_PORT, str("username"), "/zalvotix", str("password"))
    }

    /** Points [s]'s backup location at the SFTP place [host], as a box's location document does. null = opened; otherwise why. */
    internal suspend fun openPlace(s: Server, name: String, host: String, port: Int, user: String, path: String, password: String): String? =
        applyRemote(s, placeDoc(null, name, host, port, user, path, password, "password"))

    /**
     * Hand a Backup Server its off-site copy: `librebackup offsite set` with the sftp
     * fields of the location document, then start a first copy in the background.
     */
    private suspend fun applyBackupServer(s: Server, doc: JsonObject): String? {
        fun str(k: String): String = (doc[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val mine = buildJsonObject {
            put("kind", "sftp")
            put("host", str("ssh_host"))
            put("port", SSH_PORT)
            put("user", str("ssh_user"))
            put("path", "/librebackup")
            put("password", str("ssh_pass"))
            put("label", str("name"))
        }
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "doc=\$(cat <<'LP_BOX_EOF_9c1e'\n$mine\nLP_BOX_EOF_9c1e\n)\n" +
            "printf '%s' \"\$doc\" | \$S librebackup offsite set 2>&1\n" +
            "echo \"bs-offsite-rc=\$?\"\n" +
            "(\$S setsid librebackup offsite run >/dev/null 2>&1 </dev/null &) \n"
        val r = c.caps.run(s, script, 60)
        val out = r.out.lineSequence()
            .filter { it.trimStart().startsWith("{") && it.contains("\"ok\"") }
            .lastOrNull().orEmpty()
        val answer = LpCli.json(out)
        if (answer == null) {
            val tooOld = "invalid choice" in r.out || "usage:" in r.out
            return if (tooOld) "This LibreBackup is too old to set up an off-site copy from here. Update it first."
            else "${s.name} didn't answer."
        }
        if ((answer["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            return (answer["error"] as? JsonPrimitive)?.contentOrNull
                ?: "${s.name} refused the off-site copy."
        }
        return null
    }

    /**
     * Set up a sub-account on one of our boxes and make the server back up to it. The
     * password is generated here, kept, and handed to the server inside the script.
     */
    suspend fun useForBackups(s: Server, boxId: Long): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val a = api() ?: return "The storage token is missing."
        notes.remove(s.id)
        steps.remove(s.id)
        try {
            step(s, "Looking at the box…")
            val box = withContext(c.p.io) { a.boxes() }
                .firstOrNull { it.id == boxId } ?: return "That storage box is not in this account."
            if (!box.sshEnabled) {
                return "SSH support is off on this box. Switch it on in the company's console " +
                    "(Storage Box, Settings), then try again."
            }

            val tag = StorageBoxNames.serverLabel(s.id)
            val existing = withContext(c.p.io) { a.subaccounts(boxId) }
            val ours = existing.firstOrNull { it.ours && it.serverId == tag }
            val password = StorageBoxNames.password(c.p.crypto::randomBytes)
            val sub = if (ours != null) {
                // Already one of ours: take it over with the new password.
                step(s, "Setting the sub-account's access…")
                withContext(c.p.io) { BackupAccessSetup(ours, a, boxId, password).invoke() }
                ours
            } else {
                val limit = box.subaccountsLimit
                if (limit != null && existing.size >= limit) {
                    return "This box already has its most sub-accounts ($limit). " +
                        "Remove one at the company, or use another box."
                }
                val folder = StorageBoxNames.folderFor(s.name).let { base ->
                    // Two servers can share a name; the folder must not collide.
                    if (existing.any { it.home.trim('/').equals(base, ignoreCase = true) }) {
                        "$base-${StorageBoxNames.serverLabel(s.id).take(4).lowercase()}"
                    } else base
                }
                step(s, "Making a sub-account for ${s.name}…")
                withContext(c.p.io) {
                    a.createSubaccount(boxId, "/" + folder, password, StorageBoxNames.nameFor(s.name), mapOf(StorageBoxNames.LABEL to kindOf(s), StorageBoxNames.SERVER_LABEL to tag), true)
                }
            }
            // Kept before anything below can fail.
            keepLogin(s, sub, password, key = false)

            step(s, "Setting up the backup on ${s.name} and testing the connection…")
            val remote = readRemote(s)
            val host = sub.host.ifBlank { box.host.orEmpty() }
            val problem = applyRemote(s, locationDoc(remote?.index, sub, host, password, "password"))
            if (problem != null) {
                return if (ours != null) {
                    "The password was changed at the storage company, but ${s.name} did not take it: " +
                        "$problem Use Reset password to make both match again."
                } else problem
            }
            // A Backup Server keeps signing in with the password.
            val keyNote = if (isBs(s)) null else switchToKey(s, sub, host, password)
            c.users.log(
                s,
                "Off-site backups go to a storage box sub-account (${sub.username})",
            )
            val after = readRemote(s)
            links[s.id] = BoxLink(sub, box, after, c.p.now().toLong())
            notes[s.id] = "${s.name} now backs up to its own folder on the box." +
                if (isBs(s)) "" else
                    if (keyNote == null) " It signs in with its own key."
                    else " $keyNote"
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Make a new password at the company and push it to the server. It is never shown;
     * it is kept and handed to the server only.
     */
    suspend fun resetPassword(s: Server): String? {
        blocker(s)?.let { return it }
        val link = links[s.id] ?: return "There is no sub-account for ${s.name} yet."
        val sub = link.sub ?: return "There is no sub-account for ${s.name} yet."
        // Only sub-accounts ZalvoTix made are touched.
        if (!sub.ours) return "That sub-account was not made by ZalvoTix, so it is left alone."
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val a = api() ?: return "The storage token is missing."
        notes.remove(s.id)
        try {
            busy[s.id] = "Changing the password…"
            val password = StorageBoxNames.password(c.p.crypto::randomBytes)
            withContext(c.p.io) { a.resetPassword(sub.boxId, sub.id, password) }
            val remote = readRemote(s)
            val host = sub.host.ifBlank { link.box?.host.orEmpty() }
            val doc = locationDoc(remote?.index, sub, host, password, if (keyed(s)) "key" else "password")
            keepLogin(s, sub, password)
            val problem = applyRemote(s, doc)
            if (problem != null) {
                return "The password was changed at the storage company, but not on the server: $problem"
            }
            val after = readRemote(s)
            links[s.id] = BoxLink(sub, link.box, after, c.p.now().toLong())
            notes[s.id] = "The password was changed on the box and on ${s.name}. It is not shown anywhere."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /** Did the server's answer say it removed the location? */
    internal fun removedAnswer(out: String): Boolean {
        if ("\"ok\": true" in out || "\"ok\":true" in out) return true
        return out.lineSequence().any {
            val t = it.trim().trimStart('✓', ' ', '-').lowercase()
            t == "removed" || Regex("""^removed([ .:,;!].*)?$""").matches(t) ||
                (Regex("""^location \d+ .* removed$""").matches(t) && " not " !in t)
        }
    }

    /**
     * Take the storage box location off the server. The sub-account and its backups stay
     * on the box. null = done; otherwise why.
     */
    suspend fun removeFromServer(s: Server): String? {
        if (!c.hasSsh(s)) return "This device can't log in to ${s.name} yet."
        if (busy[s.id] != null) return "Already working on ${s.name}."
        notes.remove(s.id)
        try {
            busy[s.id] = "Removing it from ${s.name}…"
            val remote = readRemote(s) ?: return "${s.name} has no storage box set up."
            // A Backup Server removes its own LibreBackup off-site copy.
            val r = if (isBs(s)) {
                c.caps.run(s,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                        "\$S librebackup offsite remove 2>&1\n", 40)
            } else {
                c.caps.run(s,
                    LpCli.script(arrayOf("backup", "location", "remove", remote.index.toString()), 60), 75)
            }
            if (!removedAnswer(r.out)) {
                // Carry the server's last line as its reason.
                val line = r.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }
                return line?.take(160) ?: "${s.name} didn't remove it."
            }
            readRemote(s)?.let {
                if (it.index == remote.index) {
                    return "${s.name} said it removed it, but the storage box is still in its " +
                        "list of backup places."
                }
            }
            c.users.log(s, "Storage box backup location removed")
            val link = links[s.id]
            links[s.id] = BoxLink(link?.sub, link?.box, null, c.p.now().toLong())
            notes[s.id] = "Removed from ${s.name}. The sub-account and its backups are still on the box."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Delete the server's sub-account at the company, with every backup on it. A
     * location still on the server is removed from it first. null = gone; otherwise why.
     */
    suspend fun deleteSubaccount(s: Server): String? {
        val link = links[s.id] ?: return "There is no sub-account for ${s.name}."
        val sub = link.sub ?: return "There is no sub-account for ${s.name}."
        // Only a sub-account ZalvoTix made for this very server.
        if (!(sub.ours && sub.serverId == StorageBoxNames.serverLabel(s.id))) {
            return "That sub-account was not made by ZalvoTix for ${s.name}, so it is left alone."
        }
        if (link.remote != null) {
            removeFromServer(s)?.let { return it }
        }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val a = api() ?: return "The storage token is missing."
        try {
            busy[s.id] = "Deleting the sub-account…"
            withContext(c.p.io) { DeleteSubaccountJob(a, sub).invoke() }
            c.users.log(s, "Storage box sub-account ${sub.username} deleted")
            links[s.id] = BoxLink(null, link.box, null, c.p.now().toLong())
            notes[s.id] = "The sub-account and its backups were deleted from the box."
            return null
        } catch (e: Exception) {
            return why(e)
        } finally {
            busy.remove(s.id)
        }
    }

    /** One server's row of the bulk run. Observable, so the run shows itself. */
    class BulkRow(val server: Server, ticked: Boolean) {
        var ticked by mutableStateOf(ticked)
        var state by mutableStateOf(BulkState.WAITING)
        var note by mutableStateOf("")
    }

    enum class BulkState { WAITING, WORKING, DONE, FAILED, SKIPPED }

    // -- bulk -----------------------------------------------------------

    val bulk = mutableStateListOf<BulkRow>()
    var bulkOpen by mutableStateOf(false)
    var bulkRunning by mutableStateOf(false)
    var bulkDone by mutableStateOf(false)

    fun openBulk() {
        bulk.clear()
        bulkDone = false
        for (s in controllerServersNotMembers()) {
            bulk.add(BulkRow(s, ticked = blocker(s) == null))
        }
        bulkOpen = true
        // In the background: refresh moved servers, and probe the ones not probed yet so
        // their tick reflects what is known.
        c.scope.launch {
            for (r in bulk.toList()) {
                when {
                    c.serverMove.movedTo(r.server) != null -> if (connected && c.secretsAvailable) runCatching { refresh(r.server) }
                    c.hasSsh(r.server) && c.caps.of(r.server) == null -> {
                        runCatching { c.caps.probe(r.server) }
                        r.ticked = blocker(r.server) == null
                    }
                }
            }
        }
    }

    /** The servers that are not a member's paired device. */
    private fun controllerServersNotMembers(): List<Server> =
        c.servers.filter { it.paired?.isMember != true }

    fun closeBulk() { if (!bulkRunning) { bulkOpen = false; bulk.clear() } }

    fun bulkBlocker(r: BulkRow): String? = blocker(r.server)

    /**
     * Walk the ticked rows and set each server up on the first box of the account. A
     * server that already has a storage box location is left alone.
     */
    suspend fun runBulk() {
        if (bulkRunning) return
        bulkRunning = true
        bulkDone = false
        try {
            val a = api()
            var boxesWhy: String? = null
            val sharedBox = a?.let { company ->
                runCatching { withContext(c.p.io) { company.boxes() } }
                    .onFailure { t -> boxesWhy = (t as? Exception)?.let { e -> why(e) } }
                    .getOrNull()
            }
                ?.let { fresh ->
                    boxes.clear()
                    boxes.addAll(fresh)
                    fresh.firstOrNull()
                }
            for (r in bulk.toList()) {
                if (!r.ticked) { r.state = BulkState.SKIPPED; r.note = bulkBlocker(r).orEmpty(); continue }
                r.state = BulkState.WORKING
                r.note = ""
                val why = bulkBlocker(r)
                if (why != null) { r.state = BulkState.SKIPPED; r.note = why; continue }
                if (sharedBox == null) {
                    r.state = BulkState.FAILED
                    r.note = boxesWhy ?: "No storage box in this account yet."
                    continue
                }
                refresh(r.server)
                val took = links[r.server.id]?.remote != null
                if (took) { r.state = BulkState.DONE; r.note = "Already set up"; continue }
                val problem = useForBackups(r.server, sharedBox.id)
                r.state = if (problem == null) BulkState.DONE else BulkState.FAILED
                r.note = problem ?: "Own folder on the box"
            }
        } finally {
            bulkRunning = false
            bulkDone = true
        }
    }

    /** Forget a server from the local state. */
    fun forget(id: String) {
        links.remove(id)
        busy.remove(id)
        notes.remove(id)
    }

    companion object {
        const val LINKED = "hetzner-cloud"
        const val PROVIDER = "hetzner-storage"
        const val SSH_PORT = 23
        /** The ZalvoTix version needed to set up a storage box from here. */
        const val APPLY_NEEDS = "0.10.96"
        const val BS_OWN = "A Backup Server sets up its own Hetzner copy from LibreBackup."
        const val UPDATE_FIRST = "Update ZalvoTix first"
        const val BS_NEEDS_NEWER = "This LibreBackup is too old to set up an off-site copy from here. Update it first."
        const val NEEDS_NEWER =
            "This server's ZalvoTix is too old to set up a storage box from here. Update it first."
    }
}
