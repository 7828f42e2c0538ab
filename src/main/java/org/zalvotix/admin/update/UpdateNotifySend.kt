package org.zalvotix.admin.update

import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * Native desktop toast via the freedesktop Desktop Notifications spec
 * (org.freedesktop.Notifications), which is what `notify-send` speaks.
 *
 * Process execution is kept OUT of this object's logic: [send] takes an injected [run]
 * that executes `notify-send ARGV` and returns its stdout (null on failure), and
 * this object owns only argv ASSEMBLY + outcome MAPPING, both pure and testable.
 * The default [run] shells out via ProcessBuilder. `--wait` blocks until the toast
 * is clicked or closed, so a call with an [onOpen] callback must run off the UI thread.
 *
 * `-A open=Open ... --wait` registers ONE "open" action; clicking the toast (or its
 * Open button) prints `open`, anything else prints nothing.
 */
object UpdateNotifySend {

    /**
     * Show a desktop toast and, if the user clicks it (or its Open action), invoke
     * [onOpen]. Returns true iff the notification was issued. [onOpen] may be null,
     * in which case the toast is fire-and-forget (no --wait, never blocks). Blocking
     * when [onOpen] is non-null.
     */
    fun send(
        app: String,
        title: String,
        body: String,
        onOpen: (() -> Unit)?,
        run: (List<String>) -> String? = ::exec,
    ): Boolean {
        // The expire timeout is in milliseconds, so the toast asks to close itself after 15
        // seconds.
        val cmd = arrayListOf("notify-send", "-a", app, "-t", "15000")
        if (onOpen != null) {
            cmd += "-A"; cmd += "open=Open"
            cmd += "--wait" // block until clicked/closed so the action is observable
        }
        // `--` ends notify-send's own option parsing so a title/body beginning with
        // `-` can't be mistaken for a flag.
        cmd += "--"
        cmd += title
        cmd += body
        val out = run(cmd) ?: return false // notify-send missing / D-Bus unavailable
        // Stdout ends with a newline, so it is trimmed first. Only the exact word "open" runs the
        // callback; a dismissed or expired toast prints nothing.
        if (out.trim() == "open" && onOpen != null) onOpen()
        return true
    }

    /** Run `argv`, return stdout on success else null. */
    private fun exec(cmd: List<String>): String? = try {
        // Merging stderr into stdout leaves only one stream to drain.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // Closing stdin gives the child end-of-file if it ever reads input.
        p.outputStream.close()
        // Draining stdout on a separate thread keeps a full pipe buffer from stalling the child
        // while the timed wait below still runs.
        var out = ""
        val reader = Thread { try { out = p.inputStream.bufferedReader().readText() } catch (e: Exception) {} }
        reader.isDaemon = true; reader.start()
        // A child still running after 20 seconds is killed and reported as a failure.
        if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else { reader.join(); if (p.exitValue() == 0) out else null }
    } catch (e: Exception) { null }
}
