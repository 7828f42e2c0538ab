package org.zalvotix.admin.health

import org.zalvotix.admin.brand.Brand

/**
 * What an app is saying when it is unwell, in plain words.
 *
 * The last lines of a container's log are not where a non-technical person looks, and reading
 * "OOMKilled" or "ECONNREFUSED" teaches nothing. So we put the handful of problems people
 * actually hit back in their terms: ran out of memory, disk is full, couldn't reach the database.
 *
 * This is a translation, not a diagnosis, with the raw log always kept alongside so nothing is hidden.
 *
 * The whole body of knowledge is [RULES]: add a row and an app that fails that way speaks.
 */
object Logs {

    /**
     * The script prints this alone on its last line when no working docker is found and there is
     * no readable host log.
     */
    const val NO_DOCKER    = "lp-no-docker"
    /**
     * The script prints this alone when docker works but no container matches the compose label or
     * a name starting with the app.
     */
    const val NO_CONTAINER = "lp-no-container"

    /**
     * This is the count per container, not in total.
     */
    const val TAIL = 80

    /**
     * One thing we know how to say. [rx] finds it, [says] explains it.
     *
     * Case-insensitive: a kernel, a language and a daemon do not agree on one capital letter,
     * and a log is not the place to be fussy about it.
     */
    private class Rule(val rx: Regex, val says: String)

    /**
     * Order matters only for display. Overlapping rules, such as "permission denied" and an ssl
     * error on one line, both fire.
     */
    private val RULES: List<Rule> = listOf(
        Rule(
            Regex(
                "out of memory|\\boom\\b|killed process|cannot allocate memory|memory cgroup out",
                RegexOption.IGNORE_CASE,
            ),
            "It ran out of memory. The server may need more, or another app is using a lot.",
        ),
        Rule(
            Regex("no space left on device|disk quota exceeded", RegexOption.IGNORE_CASE),
            "The disk is full, so it can't write.",
        ),
        Rule(
            Regex("address already in use|bind: .*in use|port is already allocated", RegexOption.IGNORE_CASE),
            "Another program already uses the port it wants.",
        ),
        Rule(
            Regex("permission denied|operation not permitted|read-only file system", RegexOption.IGNORE_CASE),
            "Something couldn't be read or written because of permissions.",
        ),
        Rule(
            Regex(
                "could not resolve|name or service not known|no such host|temporary failure in name resolution|dns (lookup|resolution|error)",
                RegexOption.IGNORE_CASE,
            ),
            "It couldn't look up a name. DNS or the network may be down.",
        ),
        Rule(
            Regex("x509|certificate (has expired|is not valid|verify failed)|tls handshake|ssl.*error", RegexOption.IGNORE_CASE),
            "A certificate problem stopped it from trusting something it talks to.",
        ),
        Rule(
            Regex(
                "connection refused|econnrefused|could not connect to server|connect: connection|no route to host",
                RegexOption.IGNORE_CASE,
            ),
            "It couldn't reach something it needs, like its database. That one may still be starting.",
        ),
        Rule(
            Regex(
                "too many connections|database is locked|deadlock|sqlstate|database system is (starting up|shutting down)",
                RegexOption.IGNORE_CASE,
            ),
            "The database wasn't ready or was too busy.",
        ),
        Rule(
            Regex(
                "unauthori[sz]ed|authentication failed|invalid credentials|wrong password|access denied for user|invalid (token|api key)",
                RegexOption.IGNORE_CASE,
            ),
            "A login failed: a password or key it uses may be wrong.",
        ),
        Rule(
            Regex(
                "panic:|fatal error|segmentation fault|segfault|traceback \\(most recent|unhandled (exception|rejection)|exception in thread",
                RegexOption.IGNORE_CASE,
            ),
            "The app crashed. It is restarted after that, so it may do it again.",
        ),
        Rule(
            Regex("health ?check (failed|failing)|unhealthy", RegexOption.IGNORE_CASE),
            "Its health check is failing.",
        ),
    )

    /**
     * A line is an error if it looks like one and is not [NOISE]: "0 errors" and "error_log"
     * are not errors.
     */
    private val ERROR = Regex("\\b(error|err|fatal|panic|exception|failed|critical)\\b", RegexOption.IGNORE_CASE)
    /**
     * The trailing \b means "errors=0" is noise but "errors=01" is not.
     */
    private val NOISE = Regex("\\b(0 errors|no errors|errors? ?= ?0|error_log|loglevel)\\b", RegexOption.IGNORE_CASE)

    /**
     * A shell script that prints the last [TAIL] log lines of every container that belongs to this app,
     * or the app's host log file, or [NO_DOCKER] / [NO_CONTAINER].
     */
    fun script(app: String): String {
        // The name is pasted into single quotes in the script and into /var/log/<app>.log, so it
        // must pass LpCli.plain and hold no slash before any shell is built.
        require(LpCli.plain(app) && '/' !in app) { "not a plain name" }
        // The script ends in one of three ways. host_log prints a "== app" header and the file,
        // then exits 0. Otherwise it prints NO_DOCKER and exits 3, or NO_CONTAINER and exits 4.
        // Each container's output starts with a "== name" header line.
        return """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
app='$app'; D=''
if command -v docker >/dev/null 2>&1 && docker ps -q >/dev/null 2>&1; then D='docker'
else
  # A rootless Docker's socket is in its user's private /run/user/<uid>: another login only sees it through sudo.
  socks=${'$'}( { ls /run/user/*/docker.sock 2>/dev/null; [ "${'$'}(id -u)" = 0 ] || sudo -n sh -c 'ls /run/user/*/docker.sock' 2>/dev/null; } | sort -u )
  for sock in ${'$'}socks; do
    uid=${'$'}{sock#/run/user/}; uid=${'$'}{uid%%/*}; u=${'$'}(getent passwd "${'$'}uid" | cut -d: -f1); [ -n "${'$'}u" ] || continue
    if [ "${'$'}(id -u)" = 0 ]; then R="runuser -u ${'$'}u --"; elif [ "${'$'}(id -un)" = "${'$'}u" ]; then R=''; else R="sudo -n runuser -u ${'$'}u --"; fi
    X="${'$'}R env DOCKER_HOST=unix://${'$'}sock docker"
    if ${'$'}X ps -q >/dev/null 2>&1; then D="${'$'}X"; break; fi
  done
  # A login that may run commands as the Docker user but not as root (ZalvoTix's own login: sudo -u dockerinstall) sees neither
  # the socket nor runuser: try each user who has a /run/user folder, through sudo -u, which needs no look inside it.
  if [ -z "${'$'}D" ] && [ "${'$'}(id -u)" != 0 ]; then
    for dir in /run/user/*; do
      uid=${'$'}{dir#/run/user/}; u=${'$'}(getent passwd "${'$'}uid" | cut -d: -f1); [ -n "${'$'}u" ] || continue
      [ "${'$'}(id -un)" = "${'$'}u" ] && continue
      X="sudo -n -u ${'$'}u env XDG_RUNTIME_DIR=/run/user/${'$'}uid DOCKER_HOST=unix:///run/user/${'$'}uid/docker.sock docker"
      if ${'$'}X ps -q >/dev/null 2>&1; then D="${'$'}X"; break; fi
    done
  fi
fi
# An app that runs on the host itself (CrowdSec): its own log file, when this login may read it.
host_log() { [ -r "/var/log/${'$'}app.log" ] && { echo "== ${'$'}app"; tail -n $TAIL "/var/log/${'$'}app.log"; exit 0; }; }
[ -n "${'$'}D" ] || { host_log; echo $NO_DOCKER; exit 3; }
ids=${'$'}(${'$'}D ps -a -q --filter "label=com.docker.compose.project=${'$'}app" 2>/dev/null)
[ -n "${'$'}ids" ] || ids=${'$'}(${'$'}D ps -a -q --filter "name=^${'$'}app" 2>/dev/null)
[ -n "${'$'}ids" ] || { host_log; echo $NO_CONTAINER; exit 4; }
for id in ${'$'}ids; do
  echo "== ${'$'}(${'$'}D inspect -f '{{.Name}}' "${'$'}id" 2>/dev/null)"
  ${'$'}D logs --tail $TAIL "${'$'}id" 2>&1
done
"""
    }

    /**
     * Turn an app's log into something a person understands.
     *
     * An errored app is not always answered with a cause: when no rule matches, the app's own
     * last error line is shown instead of an invented reason.
     */
    fun explain(raw: String): LogView {
        // The "== " headers come from the script, not the app. Dropping them keeps a container
        // name from counting as a line or matching a rule. Blank lines are not counted either.
        val lines = raw.lineSequence().map { it.trimEnd() }.filter { it.isNotBlank() && !it.startsWith("== ") }.toList()
        // NOISE vetoes the whole line, so "fatal: 0 errors" is not counted even though it also
        // says "fatal".
        val errors = lines.filter { ERROR.containsMatchIn(it) && !NOISE.containsMatchIn(it) }

        // Every rule is tried against every kept line, not just error lines. A rule is reported
        // once however many lines match it, several rules can fire together, and findings keep the
        // order of RULES.
        val found = RULES
            .filter { rule -> lines.any { rule.rx.containsMatchIn(it) } }
            .map { LogFinding(it.says) }
            .toMutableList()

        // With no finding and no error line, the only finding is the quiet one, marked bad =
        // false.
        if (found.isEmpty() && errors.isEmpty()) {
            found += LogFinding("Nothing stands out. It looks quiet.", bad = false)
        } else if (found.isEmpty()) {
            // There are error lines but no rule matched, so a generic finding points to lastError
            // rather than naming a cause.
            found += LogFinding(
                "There are error lines, but none of a kind ${Brand.name} knows. The last one is below.",
            )
        }

        // raw is passed on untouched, headers included. The counts use the filtered lines, so 3
        // containers at 80 lines each give at most 240.
        return LogView(
            findings = found,
            errorLines = errors.size,
            total = lines.size,
            lastError = errors.lastOrNull()?.let(::clean),
            raw = raw,
        )
    }

    /**
     * Strip the colour codes and the leading timestamp docker prepends, so a quoted error
     * reads as the app wrote it; kept to 200 characters.
     */
    fun clean(line: String): String =
        line.replace(Regex("\u001B\\[[0-9;]*m"), "")
            .replace(Regex("^\\d{4}-\\d{2}-\\d{2}T[\\d:.]+Z?\\s*"), "")
            .trim()
            .take(200)
}
