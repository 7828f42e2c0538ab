package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.web.WebPolicy
import kotlin.coroutines.resume

/**
 * Drives Authelia's own sign-in, in the app's real browser, with retry and fallback.
 *
 * A start page is opened to find where the gate lives, then the username and
 * password are sent to Authelia from that page. A refusal, an unclear reply, or a
 * page that was not ready is retried, and a gate that never shows is given a
 * little time to appear.
 *
 * The waiting and logging are injected, so callers can replace them.
 */
class AutheliaSignIn(
    private val opener: SsoOpener,
    private val wait: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = {},
    // Pauses given to Authelia between attempts, in milliseconds. Attempt 1 is at 0.
    private val retryMs: List<Long> = listOf(0, 2_500, 4_500),
    // How long to wait for a gate to appear before declaring its absence.
    private val findGateMs: Long = 15_000,
    // How long to wait for the answer to be written to window after a request is sent.
    private val answerMs: Long = 10_000,
) {
    // Where the gate lives, once found.
    var gate: String? = null
        private set

    /**
     * Open each start page in turn, looking for a gate, and sign in to the first that
     * has one. A failure to open tries the next. NO_AUTHELIA is returned only when a
     * page opened but showed no gate and no later start had one.
     */
    suspend fun run(starts: List<String>, user: String, password: String): SsoOutcome {
        // Cleared first so a gate from an earlier run never outlives a run that finds none.
        gate = null
        // Blank credentials fail before any page is opened.
        if (user.isBlank() || password.isEmpty()) return SsoOutcome.FAILED
        var absent = false
        // Only http(s) starts are tried, duplicates once, and at most two of them.
        for (start in starts.filter { it.startsWith("http") }.distinct().take(2)) {
            // A start that cannot be opened is skipped and does not count as showing no gate.
            val page = runCatching { opener.open(start) }.getOrElse { continue } ?: continue
            try {
                val g = findGate(page, start)
                if (g == null) { absent = true; continue }
                gate = g
                return signIn(page, g, user, password, start)
            } finally {
                // Runs on every exit, including the return from signIn; a failed close is ignored
                // so it cannot replace the outcome.
                runCatching { page.close() }
            }
        }
        return if (absent) SsoOutcome.NO_AUTHELIA else SsoOutcome.FAILED
    }

    /**
     * Wait for the page to settle on the gate, or on the absence of one.
     */
    private suspend fun findGate(page: SsoPage, start: String): String? {
        var waited = 0L
        // Checks every 500 ms: with 15 000 that is 31 checks, about 15.5 s of waiting before null.
        while (waited <= findGateMs) {
            page.address?.let { address ->
                WebPolicy.gateOrigin(start, address)?.let { return it }
            }
            wait(500); waited += 500
        }
        return null
    }

    /**
     * Send the request, read the answer, and repeat until it is clear or the list
     * runs out. Returns as soon as there is a clear answer in either direction;
     * once the list runs out the reply is FAILED.
     */
    private suspend fun signIn(
        page: SsoPage,
        gate: String,
        user: String,
        password: String,
        start: String,
    ): SsoOutcome {
        retryMs.forEachIndexed { attempt, pause ->
            if (pause > 0) wait(pause)
            val sent = ask(page, SsoScript.start(gate, user, password, start), 5_000)
            if (SessionPage.unwrap(sent) != "sent") {
                log("sso: the sign-in page was not ready")
                // Acts as continue; the next attempt still waits its own pause.
                return@forEachIndexed
            }
            when (SsoScript.parse(readAnswer(page))) {
                SsoScript.Reply.Ok -> {
                    log("sso: signed in to Authelia")
                    // Gives the page 1.5 s before run closes it.
                    wait(1_500)
                    return SsoOutcome.SIGNED_IN
                }
                SsoScript.Reply.Second -> {
                    log("sso: Authelia wants a second factor")
                    wait(1_500)
                    return SsoOutcome.SECOND_FACTOR
                }
                // Ends at once, without using the remaining attempts.
                SsoScript.Reply.Stop -> {
                    log("sso: Authelia asked to stop")
                    return SsoOutcome.FAILED
                }
                SsoScript.Reply.Refused -> log("sso: refused, try ${attempt + 1} of ${retryMs.size}")
                SsoScript.Reply.Other -> log("sso: no clear answer, try ${attempt + 1} of ${retryMs.size}")
            }
        }
        // Reached when every attempt was refused, unclear or not ready.
        return SsoOutcome.FAILED
    }

    /**
     * The answer arrives a moment after the request is sent, so keep reading it out
     * of the page until something is there, then take it so a stale reply can never
     * answer a later attempt.
     */
    private suspend fun readAnswer(page: SsoPage): String? {
        var waited = 0L
        while (waited <= answerMs) {
            // Reads and clears the reply in one step, so an old reply cannot answer a later
            // attempt.
            val raw = ask(page, "(function(){var v=window.__lpSso;if(v){window.__lpSso=null}return v||''})()", 3_000)
            if (!SessionPage.unwrap(raw).isNullOrEmpty()) return raw
            // Each read may itself take up to 3 s, so the real wait can exceed answerMs.
            wait(400); waited += 400
        }
        return null
    }

    /**
     * Run a snippet in the page and return its value, or null if it produced none
     * within the time allowed.
     */
    private suspend fun ask(page: SsoPage, js: String, timeoutMs: Long): String? =
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<String?> { k ->
                var settled = false
                // settled makes k resume only once, whether the callback fires or eval reports it
                // could not send.
                val sent = page.eval(js) { if (!settled) { settled = true; k.resume(it) } }
                if (!sent && !settled) { settled = true; k.resume(null) }
            }
        }
}
