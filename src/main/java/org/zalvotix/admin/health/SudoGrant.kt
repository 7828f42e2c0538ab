package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * What the server side of the sudo switch speaks, and the pure logic around
 * it: JSON in, plain values and sentences out, and the shell lines the
 * switch sends.
 */
object SudoGrant {

    /**
     * PRE repeats this schema as a literal, so both must change together or parse drops PRE's
     * answers.
     */
    const val SCHEMA = "zalvotix.sudo/1"

    /** Said when the server's zalvotix does not know the sudo command. */
    const val NEEDS_TEXT = "Needs a newer ZalvoTix on the server"

    /** The durations the panel offers. */
    val LENGTHS = SudoLength.values().toList()

    /**
     * Shell lines run first: a root login, or a sudo that asks for a
     * password, is reported right away as state JSON and ends the script.
     */
    const val PRE =
        """if [ "$(id -u)" = 0 ]; then echo '{"schema":"zalvotix.sudo/1","state":"root"}'; exit 0; fi
if ! sudo -n true 2>/dev/null; then echo '{"schema":"zalvotix.sudo/1","state":"password"}'; exit 0; fi
"""

    /**
     * Flat state JSON in, typed state out, null if it is not ours or the
     * state is missing or not known.
     */
    fun parse(out: String): SudoGrantState? {
        val o = LpCli.json(out) ?: return null
        if (LpCli.schemaOf(o) != SCHEMA) return null
        // A state this code does not name gives null, the same as foreign JSON.
        return when ((o["state"] as? JsonPrimitive)?.contentOrNull) {
            "password" -> SudoGrantState.Password
            "root" -> SudoGrantState.Root
            "permanent" -> SudoGrantState.Permanent
            "timed" -> (o["until"] as? JsonPrimitive)?.longOrNull?.let { SudoGrantState.Timed(it) }
                ?: SudoGrantState.Unknown("The server gave no end time")
            "error" -> SudoGrantState.Unknown(
                ((o["error"] as? JsonPrimitive)?.contentOrNull ?: "The server said no").take(160)
            )
            else -> null
        }
    }

    /**
     * A short error for the form: the JSON's error when there is one,
     * otherwise read from the last non-blank output line (color codes
     * removed): a refused password, an old server, no answer, or the line
     * itself.
     */
    fun errorOf(out: String, err: String): String {
        val o = LpCli.json(out)
        (o?.get("error") as? JsonPrimitive)?.contentOrNull?.let { return it.take(160) }
        // Stdout and stderr are joined, so the last non-blank line of stderr decides. SGR color
        // codes are stripped before matching.
        val tail = (out + "\n" + err).lines().map { it.replace(codes, "").trim() }
            .lastOrNull { it.isNotBlank() }.orEmpty()
        // The password check comes first, so a refused password is never reported as an old
        // server.
        return when {
            "Sorry, try again" in tail || "incorrect password" in tail -> "That password was not accepted."
            "Unknown" in tail || "Usage" in tail || "Invalid" in tail -> NEEDS_TEXT
            // Blank only when neither stream printed anything but whitespace.
            tail.isBlank() -> "The server did not answer."
            else -> tail.take(160)
        }
    }

    /**
     * When the grant runs out, as "Sat 12:04" within the coming day and as
     * "Sat 16 May 12:04" further out. Plain epoch math with the given
     * offset, no Calendar.
     */
    fun when_(untilSec: Long, nowMs: Long, offsetMs: Long): String {
        val localMs = untilSec * 1000 + offsetMs
        // floorDiv and floorMod keep times before the epoch on the right day. For example, localMs
        // -1 gives days -1 and dayMs 86_399_999, which is "Wed 23:59".
        val days = Math.floorDiv(localMs, 86_400_000L)
        val dayMs = Math.floorMod(localMs, 86_400_000L)
        val name = DAYS[Math.floorMod(days + 3, 7L).toInt()] // the epoch was a Thursday
        val clock = (dayMs / 3_600_000L).toString().padStart(2, '0') + ":" +
            ((dayMs / 60_000L) % 60).toString().padStart(2, '0')
        // This uses the real instant, not the offset one, so an end time already past also gets
        // the short form.
        if (untilSec * 1000 - nowMs < 86_400_000L) return "$name $clock"
        // civil-from-days, for the month and the day
        val z = days + 719_468
        // Eras are 400-year blocks of 146_097 days. The subtraction makes the division round down
        // for negative z.
        val era = (if (z >= 0) z else z - 146_096) / 146_097
        val doe = z - era * 146_097
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val day = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March: 0 to 9 are Mar to Dec, and 10 and 11 are Jan and Feb. For
        // example, days 0 gives z 719_468, doy 306 and mp 10, which is "Thu 1 Jan".
        return "$name $day ${MONTHS[(if (mp < 10) mp + 3 else mp - 9).toInt() - 1]} $clock"
    }

    /** One sentence about the state, for the switch to sit under. */
    fun line(st: SudoGrantState?, nowMs: Long, offsetMs: Long): String = when (st) {
        null -> "Checking…"
        SudoGrantState.Password -> "Asks for a password"
        SudoGrantState.Root -> "Root login, no password needed"
        SudoGrantState.Permanent -> "No password needed (set up on the server)"
        is SudoGrantState.Timed -> "No password needed until " + when_(st.untilSec, nowMs, offsetMs)
        is SudoGrantState.Unknown -> st.why
    }

    /** Whether the switch can be turned off from here: only a timed grant
     *  is, a permanent one is not. */
    fun canTurnOff(st: SudoGrantState?): Boolean = st is SudoGrantState.Timed

    /** Whether a login name has the usual Unix user name form. */
    fun okLogin(login: String): Boolean = Regex("[a-z_][a-z0-9_-]{0,31}").matches(login)

    /**
     * The script that runs `zalvotix` with the given words, through sudo
     * with the password as the manager user when that is another user, and
     * directly otherwise. Only plain words are accepted.
     */
    fun scriptWithPassword(password: String, words: Array<String>, timeoutSec: Int = 60): String {
        // The words go into the script unquoted, so each one must be plain. An empty list is
        // refused.
        require(words.isNotEmpty() && words.all { LpCli.plain(it) }) { "not plain words" }
        // single-quoted, so the shell takes every character of the password as is
        val pw = "'" + password.replace("'", "'\\''") + "'"
        val line = words.joinToString(" ")
        // The fixed PATH finds the tools. The C locale keeps sudo's messages untranslated so
        // errorOf can match them. sudo -S reads the password from stdin, and -p '' keeps a prompt
        // out of the output.
        return """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
lp=${'$'}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
mgr=${'$'}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${'$'}lp" | head -1)
if [ -n "${'$'}mgr" ] && [ "${'$'}mgr" != "${'$'}(id -un)" ]; then
  printf '%s\n' $pw | sudo -S -p '' runuser -u "${'$'}mgr" -- timeout $timeoutSec zalvotix $line
else timeout $timeoutSec zalvotix $line </dev/null; fi
"""
    }

    /**
     * Matches only color escapes such as ESC[1;31m.
     */
    private val codes = Regex("\u001B\\[[0-9;]*m")

    private val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
}
