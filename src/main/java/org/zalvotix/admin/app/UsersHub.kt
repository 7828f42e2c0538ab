package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.ssh.SshConfig

/**
 * The users on each server, read in one ssh run, and the changes to them:
 * password resets, authorized keys, locking.
 *
 * lists   -- what was read, by server id
 * errors  -- why a read did not happen, by server id
 * shownOnce -- the freshly set password, "id:user", shown once.
 */
class UsersHub internal constructor(
    internal val c: Controller,
) {
    private val platform: Platform get() = c.p

    val lists = mutableStateMapOf<String, List<ServerUser>>()
    val errors = mutableStateMapOf<String, String>()
    val busy = mutableStateMapOf<String, Boolean>()
    val shownOnce = mutableStateMapOf<String, String>()

    /** Server id for which the users sheet is open. */
    var open by mutableStateOf<String?>(null)
    /** User name inside the sheet for which that user's detail card is open. */
    var openUser by mutableStateOf<String?>(null)
    var historyOpen = false

    /** The current record of the server with [id], or null when it is gone. */
    private fun fresh(id: String): Server? = c.servers.firstOrNull { it.id == id }

    /** The account the app's calls to [s] go out as. */
    fun appLogin(s: Server): String {
        // The user of the ssh-config entry behind the alias wins over the server's own.
        s.sshAlias?.let { SshConfig.resolve(c.hosts, it)?.user }?.let { return it }
        return s.sshUser
    }

    // --- the read: one connection, everything ---------------------------

    /** Re-reads the server's users. Null on success or when the server is gone. */
    suspend fun load(s0: Server): String? {
        val s = fresh(s0.id) ?: return null
        busy[s.id] = true
        try {
            val r = withContext(platform.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", READ, 40000))
            }
            if (!r.out.contains("== end")) {
                // The last non-blank line of stderr, if any, tells why.
                val why = r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: ""
                val msg = "Couldn't read the users of ${s.name}.$why"
                errors[s.id] = msg
                return msg
            }
            lists[s.id] = parse(r.out, platform.crypto)
            errors.remove(s.id)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    fun users(s: Server): List<ServerUser>? = lists[s.id]

    fun user(s: Server, name: String): ServerUser? = lists[s.id]?.find { it.name == name }

    /** The unlocked admins other than root. */
    private fun admins(s: Server): List<ServerUser> =
        users(s).orEmpty().filter { it.admin && !it.locked && it.uid != 0 }

    // --- the dam ----------------------------------------------------

    /**
     * Why [action] ("lock" or "removekey") on [user] would lock the app
     * or the last admin out of the server, or null when it is allowed.
     */
    fun refusal(s: Server, user: String, action: String, fp: String? = null): String? {
        val u = user(s, user) ?: return "Look at the users again first."
        // The account the app itself logs in as.
        val own = appLogin(s)
        return when (action) {
            "lock" -> when {
                user == own ->
                    "This is how ${Brand.name} gets in to ${s.name}. Locking " +
                        "it would lock the app out."
                u.uid == 0 ->
                    "Root stays unlocked; turn off root login over SSH instead."
                u.admin && admins(s).size <= 1 ->
                    "$user is the last admin on ${s.name}."
                else -> null
            }
            "removekey" -> {
                if (fp == null) {
                    null
                } else when {
                    user == own && fp in protectedFps(s) ->
                        "${Brand.name} logs in with this key. Make or add another key first."
                    user == own && u.keys.size <= 1 ->
                        "This is the last key that lets ${Brand.name} in."
                    u.admin && u.keys.size <= 1 &&
                        admins(s).count { it.keys.isNotEmpty() } <= 1 &&
                        u.passwordState != "P" ->
                        "This is the last way in for the last admin."
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * The key fingerprints the app needs on [s]: the server's own keys,
     * this device's, and those of the devices enrolled for the server.
     */
    fun protectedFps(s: Server): Set<String> {
        val device = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
        return setOfNotNull(s.keyFp, s.unlockKeyFp, device) +
            c.settings.enrolled
                .filter { s.id in it.servers }
                .map { it.sshFp }
    }

    /** Whether a change to [user] wants a second confirmation: it is the app's own login. */
    fun needsSecondYes(s: Server, user: String): Boolean = user == appLogin(s)

    /** Why [pw] is too weak, or null when it is strong enough. */
    fun weak(pw: String): String? = when {
        pw.length < 14 -> "At least 14 characters."
        listOf(pw.any { it.isLowerCase() }, pw.any { it.isUpperCase() },
               pw.any { it.isDigit() }, pw.any { !it.isLetterOrDigit() })
            .count { it } < 3 -> "Mix at least three of: small letters, capitals, digits, symbols."
        pw.toSet().size < 6 -> "Too many repeated characters."
        else -> null
    }

    // --- write operations ------------------------------------------

    /**
     * Resets [user]'s password on [s0] to [typed], or to a generated one
     * when nothing was typed. The password goes to chpasswd on stdin.
     * Null on success.
     */
    suspend fun resetPassword(s0: Server, user: String, typed: String? = null): String? {
        val s = fresh(s0.id) ?: return null
        if (!NAME.matches(user)) return "That user name looks wrong."
        // A generated root password is kept in the vault, so the vault has to be there.
        if (user == "root" && typed.isNullOrEmpty() && !c.secretsAvailable) {
            return LibreVaultNeeded.line(c.secrets.status)
        }
        val value = if (!typed.isNullOrEmpty()) weak(typed)?.let { return it } ?: typed
                    else Passwords.generate(platform.crypto)
        if (value.any { it == '\n' || it == ':' }) {
            return "A password can't contain a colon or a new line."
        }
        busy[s.id] = true
        try {
            // chpasswd, not `passwd`: there is no terminal to answer passwd's questions.
            val line = "$user:$value\n".toCharArray()
            var r = withContext(platform.io) {
                c.ssh.runSecret(
                    SshCall(SshTo.OfServer(s), c.bank.who(s), CHPASSWD, null, 30000),
                    line,
                )
            }
            // sudo wanted a password: try once more through the server's root target.
            if (!r.out.contains("lp-pw-ok") && s.sshUser != "root" &&
                (r.err.contains("password is required") ||
                 r.err.contains("a terminal is required"))) {
                val root = c.caps.rootTarget(s)
                val again = "$user:$value\n".toCharArray()
                r = withContext(platform.io) {
                    c.ssh.runSecret(
                        SshCall(SshTo.OfServer(root), c.bank.who(root), CHPASSWD, null, 30000),
                        again,
                    )
                }
            }
            if (!r.out.contains("lp-pw-ok")) {
                log(s, "Password reset for $user failed")
                val why = r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: ""
                return "${s.name} did not take the new password$why."
            }
            // Root's password is also kept in the vault.
            if (user == "root") {
                c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, value)
                c.secretsRev++
            }
            shownOnce["${s.id}:$user"] = value
            log(s, "Password reset for $user")
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Removes the key with fingerprint [fp] from [user]'s authorized_keys
     * on [s0] and remembers it in the key history. Null on success.
     */
    suspend fun removeKey(s0: Server, user: String, fp: String): String? {
        val s = fresh(s0.id) ?: return null
        refusal(s, user, "removekey", fp)?.let { return it }
        val k = user(s, user)?.keys?.firstOrNull { it.fp == fp } ?: return "That key is no longer there."
        busy[s.id] = true
        try {
            val r = withContext(platform.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", editKeys(user, remove = k.body), 30000))
            }
            if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change. Nothing was removed."
            remember(s, user, k, "Removed")
            log(s, "Removed key ${KeyFacts.typeName(k.type, k.bits)} ${k.comment.ifBlank { k.fp.take(20) }} from $user")
            load(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Adds [line] to [user]'s authorized_keys on [s0]; [why] starts the
     * log line. Null on success.
     */
    suspend fun addKey(s0: Server, user: String, line: String, why: String = "Added"): String? {
        val s = fresh(s0.id) ?: return null
        val k = KeyFacts.parsePub(line, platform.crypto) ?: return "That key looks wrong."
        if (!keyLineOk(line)) return "That key line can't be sent."
        busy[s.id] = true
        try {
            val r = withContext(platform.io) {
                c.ssh.run(SshCall(
                    SshTo.OfServer(s), c.bank.who(s), "sh -s",
                    editKeys(user, add = line.trim().lines().first { it.isNotBlank() && !it.trim().startsWith("#") }),
                    30000,
                ))
            }
            if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change."
            // A key that is back on the server leaves its history.
            c.updateSettings(c.settings.copy(
                keyHistory = c.settings.keyHistory.filterNot {
                    it.serverId == s.id && it.user == user && it.fp == k.fp
                }))
            log(s, "$why key ${k.comment.ifBlank { k.fp.take(20) }} for $user")
            load(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Places this device's public key on [s] for [user]. */
    suspend fun addThisDevice(s: Server, user: String): String? {
        val line = c.enroll.devicePublic() ?: return "This device has no key yet."
        return addKey(s, user, line, "Added this device's")
    }

    /** Puts a remembered key back, by its raw line when there is one, else by its public line. */
    suspend fun putBack(h: KeyHistory): String? {
        if (!canPutBack(h)) return "This key stays off."
        val s = fresh(h.serverId) ?: return null
        return addKey(s, h.user, h.rawLine.ifBlank { h.publicLine }, "Put back")
    }

    /** A key removed with its device, or a weak one, stays off. */
    fun canPutBack(h: KeyHistory): Boolean {
        if (h.why == "Device removed") return false
        return KeyFacts.weakness(h.type, KeyFacts.parsePub(h.publicLine, platform.crypto)?.bits)?.first != true
    }

    /** Records the removal of [k] from [user] on [s]; the newest 500 entries are kept. */
    fun remember(s: Server, user: String, k: PubKey, why: String) {
        val added = c.settings.keys.firstOrNull { it.fp == k.fp }?.firstSeen ?: 0L
        val h = KeyHistory(k.fp, k.type, k.comment, k.line, s.id, user, added,
            platform.now(), why, c.enroll.deviceName(), k.raw)
        c.updateSettings(c.settings.copy(
            keyHistory = (c.settings.keyHistory.filterNot {
                it.serverId == s.id && it.user == user && it.fp == k.fp
            } + h).takeLast(500)))
    }

    /** The key history of [s], optionally of one user, newest first. */
    fun history(s: Server, user: String? = null): List<KeyHistory> =
        c.settings.keyHistory
            .filter { it.serverId == s.id && (user == null || it.user == user) }
            .sortedWith(UsersHubHistoryComparator())

    /** Locks or unlocks the account. Null on success. */
    suspend fun setLocked(s0: Server, user: String, lock: Boolean): String? {
        val s = fresh(s0.id) ?: return null
        if (lock) refusal(s, user, "lock")?.let { return it }
        if (!NAME.matches(user)) return "That user name looks wrong."
        busy[s.id] = true
        try {
            // Locking also sets the expiry to day 1; unlocking clears it.
            val cmd = if (lock) "usermod -L -e 1 '" + user + "'"
                      else "usermod -U -e '' '" + user + "' 2>/dev/null || usermod -e '' '" + user + "'"
            val r = withContext(platform.io) {
                c.ssh.run(SshCall(
                    SshTo.OfServer(s), c.bank.who(s), "sh -s",
                    "S=''; [ \"$(id -u)\" = 0 ] || S='sudo -n'; \$S sh -c \"$cmd\" && echo LIBREADMIN_OK",
                    30000,
                ))
            }
            if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change."
            log(s, if (lock) "Locked $user" else "Unlocked $user")
            load(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Appends a line to the account log; the newest 300 lines are kept. */
    fun log(s: Server, line: String) {
        c.updateSettings(c.settings.copy(
            accountLog = (c.settings.accountLog +
                "${platform.now()} ${s.name}: $line (${c.enroll.deviceName()})").takeLast(300)))
    }

    fun logFor(s: Server): List<String> =
        c.settings.accountLog.filter { " ${s.name}: " in it }.takeLast(20).reversed()

    companion object {
        val NAME = Regex("[a-z_][a-z0-9_-]{0,31}\\$?")

        /**
         * Lists every login user with admin flag, password state, expiry,
         * last login and authorized keys, then `== end`.
         */
        val READ = """

            S=''; [ "${'$'}(id -u)" = 0 ] || S='sudo -n'
            asu() { if [ "${'$'}(id -un)" = "${'$'}u" ]; then "${'$'}@"; elif [ "${'$'}(id -u)" = 0 ]; then runuser -u "${'$'}u" -- "${'$'}@"; else sudo -n -u "${'$'}u" "${'$'}@"; fi; }
            adm=" ${'$'}(getent group sudo wheel admin 2>/dev/null | cut -d: -f4 | tr ',\n' '  ') "
            getent passwd | while IFS=: read -r u x uid gid gecos home shell; do
              case "${'$'}shell" in */nologin|*/false|*/sync|*/halt|*/shutdown|'') continue;; esac
              [ "${'$'}uid" = 0 ] || { [ "${'$'}uid" -ge 1000 ] 2>/dev/null && [ "${'$'}uid" -lt 65534 ]; } || continue
              a=no; case "${'$'}adm" in *" ${'$'}u "*) a=yes;; esac; [ "${'$'}uid" = 0 ] && a=yes
              echo "== user ${'$'}u ${'$'}uid ${'$'}home ${'$'}gid ${'$'}shell"
              echo "admin ${'$'}a"
              echo "pw ${'$'}(${'$'}S passwd -S "${'$'}u" 2>/dev/null | awk '{print ${'$'}2}')"
              e=${'$'}(${'$'}S chage -l "${'$'}u" 2>/dev/null | awk -F': ' '/^Account expires/{print ${'$'}2}'); echo "expires ${'$'}e"
              l=${'$'}(lastlog2 -u "${'$'}u" 2>/dev/null | sed -n 2p); [ -n "${'$'}l" ] || l=${'$'}(lastlog -u "${'$'}u" 2>/dev/null | sed -n 2p); [ -n "${'$'}l" ] || l=${'$'}(last -n 1 -F "${'$'}u" 2>/dev/null | head -1)
              echo "last ${'$'}l"
              asu cat "${'$'}home/.ssh/authorized_keys" "${'$'}home/.ssh/authorized_keys2" 2>/dev/null | while read -r k; do [ -n "${'$'}k" ] && echo "key ${'$'}k"; done
            done
            echo '== end'

        """.trimIndent()

        /** Sets passwords from `user:password` lines on stdin. */
        const val CHPASSWD =
            "if [ \"\$(id -u)\" = 0 ]; then chpasswd; else sudo -n chpasswd; fi && echo lp-pw-ok"

        private val MONTH = Regex("([A-Z][a-z]{2}) ([A-Z][a-z]{2}) +(\\d{1,2}) (\\d{1,2}:\\d{2})(?::\\d{2})?(?: [+-]\\d{4}| [A-Z]{2,5})? (\\d{4})")
        private val ISO = Regex("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}:\\d{2})")
        private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        /**
         * Edits the authorized_keys files as the account itself.
         * Argument 1 is the home, 2 the mode ("remove" or "add"), 3 the key
         * body to remove or the base64 of the line to add.
         */
        private val INNER = """

            set -e; umask 077; h="${'$'}1"; mode="${'$'}2"; arg="${'$'}3"
            mkdir -p "${'$'}h/.ssh"; chmod 700 "${'$'}h/.ssh"
            case "${'$'}mode" in
              remove)
                n=0
                for f in authorized_keys authorized_keys2; do
                  ak="${'$'}h/.ssh/${'$'}f"
                  if [ ! -f "${'$'}ak" ]; then if [ -L "${'$'}ak" ]; then exit 5; fi; continue; fi
                  tmp=${'$'}(mktemp "${'$'}h/.ssh/.lp-edit.XXXXXX")
                  grep -vF -e "${'$'}arg" "${'$'}ak" > "${'$'}tmp" || true
                  if grep -qF -e "${'$'}arg" "${'$'}tmp"; then rm -f "${'$'}tmp"; exit 4; fi
                  cat "${'$'}tmp" > "${'$'}ak"; rm -f "${'$'}tmp"; chmod 600 "${'$'}ak"
                done;;
              add)
                line=${'$'}(printf '%s' "${'$'}arg" | base64 -d)
                [ -n "${'$'}line" ] && [ "${'$'}(printf '%s' "${'$'}line" | wc -l)" = 0 ]
                body=${'$'}(printf '%s\n' "${'$'}line" | awk '{ for (i = 1; i <= NF; i++) if (${'$'}i ~ /^(ssh-|ecdsa-|sk-)/) { print ${'$'}(i + 1); exit } }')
                [ -n "${'$'}body" ]
                ak="${'$'}h/.ssh/authorized_keys"; [ -e "${'$'}ak" ] || : > "${'$'}ak"
                grep -qF -e "${'$'}body" "${'$'}ak" || printf '%s\n' "${'$'}line" >> "${'$'}ak"
                chmod 600 "${'$'}ak";;
              *) exit 2;;
            esac

        """.trimIndent()

        /** The last-login column shortened to "day month year", "Never", or null. */
        fun lastLogin(line: String): String? {
            val l = line.trim()
            if (l.isEmpty()) return null
            if (l.lowercase().contains("never")) return "Never"
            MONTH.find(l)?.let {
                // Weekday, month, day, time, an optional zone, then the year.
                return "${it.groupValues[3]} ${it.groupValues[2]} ${it.groupValues[5]}"
            }
            ISO.find(l)?.let {
                val day = it.groupValues[3].trimStart('0')
                val mo = MONTHS.getOrElse(it.groupValues[2].toInt() - 1) { "" }
                return "$day $mo ${it.groupValues[1]}"
            }
            return null
        }

        /** Splits the output of [READ] into one [ServerUser] per user. */
        fun parse(out: String, crypto: Crypto): List<ServerUser> {
            val result = ArrayList<ServerUser>()
            // current user's parts, collected until the next marker
            var name: String? = null
            var uid = 0
            var home = ""
            var admin = false
            var pw: String? = null
            var expires = false
            var last: String? = null
            var gid = -1
            var shell = ""
            var expiry = 0L
            val keys = ArrayList<PubKey>()

            /** Closes the current user's block. */
            fun flush() {
                val n = name
                if (n != null) {
                    result.add(ServerUser(n, uid, home, admin, pw, expires, last, keys.distinctBy { it.fp }, gid, shell, expiry))
                }
                name = null; keys.clear(); admin = false; pw = null; expires = false; last = null; expiry = 0L
            }

            for (raw in out.lines()) {
                val ln = raw.trimEnd()
                when {
                    ln.startsWith("== user ") -> {
                        flush()
                        val parts = ln.removePrefix("== user ").split(' ')
                        name = parts.getOrNull(0)
                        uid = parts.getOrNull(1)?.toIntOrNull() ?: -1
                        home = parts.getOrNull(2) ?: ""
                        gid = parts.getOrNull(3)?.toIntOrNull() ?: -1
                        shell = parts.getOrNull(4) ?: ""
                    }
                    ln == "== end" -> flush()
                    name == null -> {} // nothing before the first marker
                    ln.startsWith("admin ") -> admin = ln.endsWith("yes")
                    ln.startsWith("pw ") -> pw = ln.removePrefix("pw ").trim().ifBlank { null }
                    ln.startsWith("expires ") -> { expires = ln.removePrefix("expires ").trim().let {
                        it.isNotBlank() && !it.equals("never", true) &&
                            (it.contains("1970") || it.startsWith("Jan 02, 1970") || it.startsWith("Jan 01, 1970"))
                    }
                        // chage prints the date as "Jan 01, 2027"; "never" leaves no expiry.
                        expiry = runCatching {
                            java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US).parse(ln.removePrefix("expires ").trim())!!.time
                        }.getOrDefault(0L)
                    }
                    ln.startsWith("last ") -> last = lastLogin(ln.removePrefix("last "))
                    ln.startsWith("key ") -> KeyFacts.parsePub(ln.removePrefix("key "), crypto)?.let { keys.add(it) }
                }
            }
            flush()
            // A name that cannot go on a command line never makes the
            // list, whatever else was read about it.
            return result.filter { NAME.matches(it.name) }
                .sortedWith(compareBy({ it.uid != 0 }, { !it.admin }, { it.name }))
        }

        /** Runs [INNER] as the account `$u` with home `$h`, whichever way the login allows. */
        private fun runner(mode: String, arg: String): String {
            val inner = INNER.replace("'", "'\\''")
            return "if [ \"\$(id -un)\" = \"\$u\" ]; then sh -c '" + inner + "' lp \"\$h\" '" + mode + "' '" + arg +
                "'; elif [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$u\" -- sh -c '" + inner + "' lp \"\$h\" '" + mode +
                "' '" + arg + "'; else sudo -n -u \"\$u\" sh -c '" + inner + "' lp \"\$h\" '" + mode + "' '" + arg +
                "'; fi; "
        }

        /** Looks up [user]'s home, then runs [runner] for them. */
        private fun asUser(user: String, mode: String, arg: String): String {
            if (!NAME.matches(user)) throw IllegalArgumentException("user")
            return "u='" + user +
                "'; h=\$(getent passwd \"\$u\" | cut -d: -f6); [ -n \"\$h\" ] && [ -d \"\$h\" ] || { echo lp-no-home; exit 3; }; " +
                runner(mode, arg)
        }

        /**
         * The script that removes the key body [remove] from, or adds the
         * line [add] to, [user]'s authorized_keys. The added line travels
         * base64-encoded as an argument. Prints LIBREADMIN_OK when every
         * step succeeded.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun editKeys(user: String, add: String? = null, remove: String? = null): String {
            if (!NAME.matches(user)) throw IllegalArgumentException("user")
            if (remove != null && !remove.matches(Regex("[A-Za-z0-9+/=]+"))) throw IllegalArgumentException("not a key body")
            if (add != null && !keyLineOk(add)) throw IllegalArgumentException("not a key line")
            val step = when {
                remove != null -> asUser(user, "remove", remove)
                add    != null -> asUser(user, "add", Base64.Default.encode(add.trim().encodeToByteArray()))
                else           -> ""
            }
            return "set -e; ${step}echo LIBREADMIN_OK"
        }

        /**
         * Whether [line] may be sent: not empty, at most 4000 characters,
         * no control characters, and a key body can be found in it.
         */
        fun keyLineOk(line: String): Boolean {
            val l = line.trim()
            return l.isNotEmpty() && l.length <= 4000 &&
                l.none { it.isISOControl() } &&
                AuthorizedKeys.body(l) != null
        }

        /**
         * The script that removes the key [body] from the authorized_keys
         * of every account that holds it, printing `lp-cleaned` or
         * `lp-left` per account.
         */
        fun removeEverywhere(body: String): String {
            if (!body.matches(Regex("[A-Za-z0-9+/=]+"))) throw IllegalArgumentException("not a key body")
            return "S=''; [ \"${'$'}(id -u)\" = 0 ] || S='sudo -n'\n" +
                "getent passwd | while IFS=: read -r u x uid gid g h sh; do\n" +
                "  { [ -d \"${'$'}h/.ssh\" ] || ${'$'}S test -d \"${'$'}h/.ssh\"; } 2>/dev/null || continue\n" +
                "  case \"${'$'}u\" in *[!a-z0-9_-]*|'') continue;; esac\n" +
                "  if [ \"${'$'}(id -un)\" = \"${'$'}u\" ]; then sh -c 'cat \"${'$'}1/.ssh/authorized_keys\" \"${'$'}1/.ssh/authorized_keys2\" 2>/dev/null' lp \"${'$'}h\"; else ${'$'}S sh -c 'cat \"${'$'}1/.ssh/authorized_keys\" \"${'$'}1/.ssh/authorized_keys2\" 2>/dev/null' lp \"${'$'}h\"; fi | grep -qF -e '" + body + "' || continue\n" +
                "  if ( " + runner("remove", body) + " ) </dev/null; then echo \"lp-cleaned ${'$'}u\"; else echo \"lp-left ${'$'}u\"; fi\n" +
                "done\n" +
                "echo LIBREADMIN_OK"
        }
    }
}
