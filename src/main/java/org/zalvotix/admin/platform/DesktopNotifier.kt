package org.zalvotix.admin.platform

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.zalvotix.admin.brand.Brand

/**
 * Notifications via the freedesktop.org spec:
 *
 *  1. `notify-send`, with an action -> `--wait` mapped back to [onAction].
 *  2. `gdbus` fallback straight at org.freedesktop.Notifications. It cannot
 *     do actions; the expire_timeout argument sets how long the card stays.
 *  3. Otherwise nothing — and nothing throws.
 */
class DesktopNotifier : Notifier {
    /**
     * Lazy, so PATH is scanned once per notifier, on first use.
     */
    private val send: Boolean by lazy { this.onPath("notify-send") }
    private val gdbus: Boolean by lazy { this.onPath("gdbus") }

    override val available: Boolean get() = this.send || this.gdbus
    /**
     * Always false on Windows; an unset PATH is treated as empty.
     */
    private fun onPath(n: String): Boolean = !isWindows() && (System.getenv("PATH") ?: "")
        .split(':').any { File(it, n).canExecute() }

    private val icon: String
        get() {
            val candidates = listOfNotNull(
                Brand.installDir + "/lib/${Brand.name}.png",
                if (Brand.isStock) "/opt/libreadmin/lib/libreadmin.png" else null,
            )
            // With no bundled png, a themed icon name is passed instead of a path.
            return candidates.firstOrNull { File(it).isFile } ?: "network-server"
        }

    override fun notify(title: String, body: String,
                        actionLabel: String?, onAction: (() -> Unit)?) {
        // Off the EDT: `--wait` blocks until the daemon closes the notification
        Thread({
            try {
                when {
                    // notify-send wins when both exist; with neither, the call does nothing.
                    this.send -> this.viaSend(title, body, actionLabel, onAction)
                    this.gdbus -> this.viaGdbus(title, body)
                }
            } catch (e: Exception) {
                // Notifications are best-effort; a failure must never surface.
            }
        }).apply { isDaemon = true }.start()
    }

    private fun viaSend(title: String, body: String,
                        actionLabel: String?, onAction: (() -> Unit)?) {
        val cmd = arrayListOf("notify-send", "-a", Brand.name, "-i", this.icon, "-t", "15000")
        // The action is added only when both label and callback exist; --wait then keeps the
        // process alive to report a click.
        if (actionLabel != null && onAction != null) {
            cmd += "-A"
            cmd += "open=$actionLabel"
            cmd += "--wait"
        }
        // Ends option parsing, so a title or body starting with '-' is not read as a flag.
        cmd += "--"
        cmd += title
        cmd += body
        val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
        proc.outputStream.close() // stdin closed
        if (actionLabel == null) {
            proc.waitFor(10, TimeUnit.SECONDS) // daemon-less box: bounded, not forever
            return
        }
        // --wait prints the action id ("open") once the user clicks the action
        val answer = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor(5, TimeUnit.SECONDS)
        if (answer == "open") onAction?.invoke()
    }

    /**
     * Example: it's becomes 'it\'s', and a backslash is doubled.
     */
    private fun String.shellQuote(): String =
        "'" + this.replace("\\", "\\\\").replace("'", "\\'") + "'"

    @Throws(IOException::class, InterruptedException::class)
    private fun viaGdbus(title: String, body: String) {
        val cmd = listOf(
            "gdbus", "call", "--session",
            "--dest", "org.freedesktop.Notifications",
            "--object-path", "/org/freedesktop/Notifications",
            "--method", "org.freedesktop.Notifications.Notify",
            Brand.name /* app_name */, "0" /* replaces_id */, this.icon,
            title.shellQuote() /* gvariant strings: same quoting rules */,
            body.shellQuote(),
            "[]" /* actions cannot work here */, "{}", "15000" /* expire_timeout */,
        )
        val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
        proc.outputStream.close()
        proc.waitFor(10, TimeUnit.SECONDS)
    }
}
