package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.StepResult

/**
 * The watcher script left on the server: after [sec] seconds it puts the saved
 * SSH settings back unless the change was confirmed ("now" restores at once).
 */
fun keyOnlyWatcher(id: String, sec: Int): String = """
#!/bin/sh
# Written by ZalvoTix admin: puts SSH's settings back unless the change is confirmed in time ("now" puts them back at once).
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH
D=/run/lp-sshkeys-$id
[ "${'$'}1" = now ] || sleep $sec
[ -e "${'$'}D/done" ] && exit 0
if [ "${'$'}1" != now ] && [ -e "${'$'}D/ok" ]; then echo confirmed > "${'$'}D/status"; touch "${'$'}D/done"; exit 0; fi
touch "${'$'}D/done"
cp -a "${'$'}D/sshd_config" /etc/ssh/sshd_config || { echo restore-failed > "${'$'}D/status"; exit 1; }
rm -rf /etc/ssh/sshd_config.d
[ -d "${'$'}D/sshd_config.d" ] && cp -a "${'$'}D/sshd_config.d" /etc/ssh/sshd_config.d
if sshd -t; then (systemctl reload ssh || systemctl reload sshd || service ssh reload) >/dev/null 2>&1; echo restored > "${'$'}D/status"; else echo restore-failed > "${'$'}D/status"; fi
"""

/**
 * Harden one adopted server to key-only SSH, returning an honest result: null
 * when the change is confirmed and password logins are off, otherwise a line
 * for the app to show.
 */
suspend fun AdoptHub.hardenKeyOnly(s0: Server): String? {
    val target = fresh(s0)
    // Five random bytes make ten hex digits that name this run's directory. The 0xff mask keeps a
    // negative byte from formatting as "ffffff..".
    val id = c.p.crypto.randomBytes(5).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val sec = keyOnlyUndoSec
    val d = "/run/lp-sshkeys-$id"
    val t0 = c.p.now()

    // Put the SSH settings back now; false when that can't be shown.
    suspend fun restoreNow(): Boolean = runCatching {
        // Any thrown error or missing "restored" status counts as not put back.
        withContext(c.p.io) {
            c.caps.runAdmin(target, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$d
${'$'}S sh "${'$'}D/restore.sh" now </dev/null >/dev/null 2>&1; ${'$'}S cat "${'$'}D/status"
""", 40)
        }.out.contains("restored")
    }.getOrDefault(false)

    // Make sure the admin rights are known before relying on them.
    if (!c.caps.canAdmin(target)) c.caps.probeRoot(target)

    // Arm the watcher first. Its marker is written in the same connection, so
    // success proves the undo really exists.
    val arm = withContext(c.p.io) {
        c.caps.runAdmin(target, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$d
${'$'}S mkdir -p "${'$'}D" && ${'$'}S chmod 700 "${'$'}D" && ${'$'}S cp -a /etc/ssh/sshd_config "${'$'}D/sshd_config" || { echo lp-arm-failed; exit 0; }
[ -d /etc/ssh/sshd_config.d ] && ${'$'}S cp -a /etc/ssh/sshd_config.d "${'$'}D/sshd_config.d"
${'$'}S sh -c 'umask 077; cat > "${'$'}0"' "${'$'}D/restore.sh" <<'LP_KEYONLY_END'
${keyOnlyWatcher(id, sec)}
LP_KEYONLY_END
( ${'$'}S setsid sh "${'$'}D/restore.sh" </dev/null >/dev/null 2>&1 & )
[ -s "${'$'}D/sshd_config" ] && [ -s "${'$'}D/restore.sh" ] && echo lp-armed
""", 40)
    }
    // Stop before any change unless the backup and the watcher are proved on disk.
    if ("lp-armed" !in arm.out) {
        return "Couldn't save the server's SSH settings and arm the safety timer, so nothing was changed."
    }

    // The switch itself.
    val (run, err) = withContext(c.p.io) {
        runScript(target, listOf("--step", "ssh-hardening", "--json"), rootFirst = true)
    }
    val res = run?.let { StepResult.parse(it.out) }
    if (run == null || res == null || !res.ok) {
        val restored = restoreNow()
        return if (run != null && res != null) {
            "The script said no: ${res.note.ifBlank { "see the server's log" }}. Nothing that was working has been removed."
        } else {
            "${err ?: "The script gave no clear answer"}. " + if (restored) "SSH's settings were put back as they were."
            else "The safety timer on ${target.name} puts SSH's settings back by itself within ${minutesWord(sec)} if it was changed."
        }
    }

    // Prove this app can still get in with the key, in a connection that
    // starts over.
    runCatching { c.ssh.closeConnection(fresh(target), false) }
    // The cached connection was closed just before, so this login must start over and use the new
    // settings.
    val (reconnect, rerr) = withContext(c.p.io) {
        login(fresh(target), "echo LIBREADMIN_OK")
    }
    // A login that answers without the echo still counts as failed.
    val proved = reconnect != null && reconnect.out.contains("LIBREADMIN_OK")
    // If now() counts milliseconds, sec * 700 is seven tenths of the timer (sec = 300 gives
    // 210000), which leaves a margin to write the marker before the watcher fires.
    if (!proved || c.p.now() - t0 > sec * 700L) {
        val why = if (!proved) "${Brand.name} could not log in again after the change (${rerr ?: "no answer"})"
        else "The change took too long to prove safely"
        val restored = restoreNow()
        return if (restored) "$why, so SSH's settings were put back as they were."
        else "$why. The safety timer on ${target.name} puts SSH's settings back by itself within ${minutesWord(sec)}. Use Get me back in if it does not."
    }

    // Confirmed: leave the watcher's marker so it stands down, and check that
    // passwords are really off.
    val confirm = withContext(c.p.io) {
        c.caps.runAdmin(fresh(target), """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$d
${'$'}S touch "${'$'}D/ok" && [ -e "${'$'}D/ok" ] && echo lp-marker-ok
${'$'}S cat "${'$'}D/status" 2>/dev/null
${'$'}S sshd -T 2>/dev/null | grep -i '^passwordauthentication' 
""", 40)
    }
    return when {
        "lp-marker-ok" in confirm.out && "restored" !in confirm.out && "restore-failed" !in confirm.out -> {
            // sshd -T prints lowercase keys. Only an explicit "yes" counts as passwords still on,
            // so an empty output returns null.
            if (Regex("""(?im)^passwordauthentication\s+yes""").containsMatchIn(confirm.out))
                "SSH was changed and ${Brand.name} can still log in, but ${target.name} still accepts passwords. Look at its SSH settings."
            else null
        }
        "restored" in confirm.out ->
            "The change was proved, but not in time: the safety timer had already put SSH's settings back. Nothing is changed."
        else -> {
            // A watcher that has already finished leaves a done file, so restoring "now" does
            // nothing a second time.
            val restored = restoreNow()
            if (restored) "The change could not be confirmed on ${target.name}, so SSH's settings were put back as they were."
            else "The change could not be confirmed on ${target.name}. The safety timer puts SSH's settings back by itself within ${minutesWord(sec)}."
        }
    }
}

/** The timer's length in whole minutes, as words for a message. */
fun minutesWord(sec: Int): String {
    // Always rounds up, even on whole minutes: 300 s gives "6 minutes" and 59 s gives "1 minute",
    // so the message never promises less time than the timer runs.
    val minutes = sec / 60 + 1
    return "$minutes minute" + if (minutes == 1) "" else "s"
}
