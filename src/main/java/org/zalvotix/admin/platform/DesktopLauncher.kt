/*
 * Starts external programs from the desktop JVM: it picks a terminal or browser by preference and
 * by what is on PATH, builds that program's command line, and spawns it with its output discarded.
 * Each launch except the gtk-launch attempt goes through start, which turns an exception from
 * ProcessBuilder into a failed LaunchResult instead of throwing. openUrl sends mailto links to the
 * OS handler, rejects anything that is not http(s), and hands Windows to openUrlWindows, which
 * also probes fixed install folders. The sync launch and the socket lookup only do real work off
 * Windows.
 */
package org.zalvotix.admin.platform

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.concurrent.TimeUnit

private const val SYNC_BIN = "/opt/libresync/bin/libresync"

/**
 * Desktop (JVM) launching: terminal selection, browser dispatch with an
 * app-window preference, and starting the sync GUI.
 */
class DesktopLauncher : Launcher {

    /**
     * Order matters: terminals() keeps this order, and terminal() with pref "auto" takes the first
     * entry found, so konsole wins over xterm when both exist.
     */
    private val termOrder = listOf("konsole", "gnome-terminal", "x-terminal-emulator",
        "xfce4-terminal", "kitty", "alacritty", "xterm")
    /**
     * openUrl treats the first four entries as app-window capable via take(4), so inserting a name
     * before firefox changes which browsers get --app.
     */
    private val browserOrder = listOf("brave-browser", "google-chrome", "chromium",
        "chromium-browser", "firefox")
    private val winTerms = listOf("wt", "cmd")
    private val winBrowsers = listOf("brave", "chrome", "msedge", "firefox")

    override fun terminals(): List<String> = if (isWindows()) {
        // "cmd" is always available on Windows.
        winTerms.filter { it == "cmd" || onPath(it) != null }
    } else {
        termOrder.filter { onPath(it) != null }
    }

    override fun browsers(): List<String> = if (isWindows()) {
        // "default": the OS's own handler (rundll32's FileProtocolHandler);
        // app-window mode still prefers a Chromium browser (see openUrl).
        winBrowsers.filter { onPath(it) != null } + "default"
    } else {
        browserOrder.filter { onPath(it) != null } + listOfNotNull(
            "xdg-open".takeIf { onPath(it) != null })
    }

    /**
     * Spawns the process without waiting for it; output is merged and discarded, so nothing has to
     * read the child's pipes. env entries are added to the inherited environment and override
     * same-named keys.
     */
    private fun start(argv: List<String>, env: Map<String, String> = emptyMap()): LaunchResult = try {
        val pb = ProcessBuilder(argv)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        pb.environment().putAll(env)
        pb.start()
        LaunchResult(true)
    } catch (e: Exception) {
        LaunchResult(false, "Couldn't start ${argv.first()}.")
    }

    /**
     * Each terminal takes the command after its own separator flag; for example "kitty", title
     * "Shell", argv [ssh, h] gives [kitty, --title, Shell, -e, ssh, h]. Unknown names fall back to
     * the -e form.
     */
    fun terminalCommand(name: String, title: String, argv: List<String>): List<String> =
        when (name) {
            "konsole" -> listOf("konsole", "--hide-menubar", "-p", "tabtitle=$title", "-e") + argv
            "gnome-terminal" -> listOf("gnome-terminal", "--title=$title", "--") + argv
            "xfce4-terminal" -> listOf("xfce4-terminal", "--title=$title", "-x") + argv
            "alacritty", "kitty" -> listOf(name, "--title", title, "-e") + argv
            // cmd.exe gives the window a title via `start`; the quoted first
            // argument is the window title, the second is the real program.
            "cmd" -> listOf("cmd.exe", "/c", "start", "\"$title\"", "cmd.exe", "/k") + argv
            "wt" -> listOf("wt.exe", "new-tab", "--title", title, "--") + argv
            else -> listOf(name, "-e") + argv // x-terminal-emulator, xterm, …
        }

    override fun terminal(title: String, argv: List<String>,
        pref: String, env: Map<String, String>): LaunchResult {
        // A pref is used only when onPath finds it; otherwise, or for "auto", the first detected
        // terminal is used, and finding none returns the platform-specific message.
        val name = if (pref != "auto" && onPath(pref) != null) pref
            else terminals().firstOrNull()
            ?: return LaunchResult(false, if (isWindows()) "No terminal found."
                else "No terminal found. Install konsole or gnome-terminal, or pick one in Settings.")
        return start(terminalCommand(name, title, argv), env)
    }

    override fun openUrl(url: String, appWindow: Boolean, pref: String): LaunchResult {
        // mailto links without whitespace bypass the http check and the browser preference and go
        // straight to the OS handler.
        if (url.startsWith("mailto:") && !url.any { it.isWhitespace() }) {
            val argv = if (isWindows()) listOf("rundll32", "url.dll,FileProtocolHandler", url)
                else listOf("xdg-open", url)
            return start(argv)
        }
        if (!url.startsWith("https://") && !url.startsWith("http://"))
            return LaunchResult(false, "That address isn't a web page.")

        if (isWindows()) return openUrlWindows(url, appWindow, pref)

        val chromiumLike = browserOrder.take(4)
        val picked = pref.takeIf { it != "auto" && onPath(it) != null }
        if (appWindow) {
            // With no usable preference the first chromiumLike browser on PATH is used; a
            // preference outside chromiumLike disables app-window mode instead of picking another
            // browser.
            val browser = if (picked == null) chromiumLike.firstOrNull { onPath(it) != null }
                else picked.takeIf { it in chromiumLike }
            if (browser != null) return start(listOf(browser, "--app=$url", "--start-maximized"))
            // no Chromium on PATH: fall through to normal mode below.
        }
        if (picked != null && picked != "xdg-open") return start(listOf(picked, url))
        return if (onPath("xdg-open") != null) start(listOf("xdg-open", url))
            else LaunchResult(false, "No browser found.")
    }

    /** Windows: browsers are looked up on PATH, then at known install paths. */
    private fun openUrlWindows(url: String, appWindow: Boolean, pref: String): LaunchResult {
        val pf = listOfNotNull(System.getenv("ProgramFiles"),
            System.getenv("ProgramFiles(x86)"), System.getenv("LOCALAPPDATA"))
        // Returns a path, trying onPath first and then the first existing install file, or null;
        // names with no known folders, such as "default", rely on PATH only.
        fun find(n: String): String? {
            onPath(n)?.let { return it }
            val candidates = when (n) {
                "chrome" -> pf.map { "$it\\Google\\Chrome\\Application\\chrome.exe" }
                "msedge" -> pf.map { "$it\\Microsoft\\Edge\\Application\\msedge.exe" }
                "brave" -> pf.map { "$it\\BraveSoftware\\Brave-Browser\\Application\\brave.exe" }
                "firefox" -> pf.map { "$it\\Mozilla Firefox\\firefox.exe" }
                else -> emptyList()
            }
            return candidates.firstOrNull { File(it).isFile }
        }
        val chromium = listOf("brave", "chrome", "msedge")
        // Unlike the Linux branch, pref is not checked against PATH here; find does the lookup,
        // including install folders.
        val picked = pref.takeIf { it != "auto" && it != "default" }
        if (appWindow) {
            val b = (if (picked == null) chromium.firstOrNull { find(it) != null }
                else if (picked in chromium) picked else null)?.let { find(it) }
            if (b != null) return start(listOf(b, "--app=$url", "--start-maximized"))
        }
        // A preferred browser that cannot be found falls through to the OS handler rather than
        // failing.
        if (picked != null) find(picked)?.let { return start(listOf(it, url)) }
        return start(listOf("rundll32", "url.dll,FileProtocolHandler", url))
    }

    override fun syncInstalled(): Boolean =
        !isWindows() && File(SYNC_BIN).canExecute()

    override fun openSync(): Boolean {
        if (!syncInstalled()) return false
        // Prefer starting through the desktop file; fall back to the binary.
        if (onPath("gtk-launch") != null) {
            // gtk-launch gets up to four seconds; a timeout, non-zero exit or exception counts as
            // failure and the binary is started directly instead.
            val ok = try {
                val p = ProcessBuilder(listOf("gtk-launch", "libresync-libresync"))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                p.waitFor(4, TimeUnit.SECONDS) && p.exitValue() == 0
            } catch (e: Exception) { false }
            if (ok) return true
        }
        // This start does not wait, so true only means the process was spawned.
        return start(listOf(SYNC_BIN)).ok
    }

    // First existing Bitwarden SSH agent socket (Flatpak, native, Snap).
    override fun bitwardenSocket(): String? {
        // The paths are checked in list order and the first existing one wins.
        if (isWindows()) return null
        val home = userHome()
        return listOf(
            "$home/.var/app/com.bitwarden.desktop/data/.bitwarden-ssh-agent.sock",
            "$home/.bitwarden-ssh-agent.sock",
            "$home/snap/bitwarden/current/.bitwarden-ssh-agent.sock",
        ).firstOrNull { java.nio.file.Files.exists(File(it).toPath()) }
    }

    override fun knownHostsUnlockPath(): String = "${userHome()}/.ssh/known_hosts_unlock"
}
