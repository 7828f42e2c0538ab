package org.zalvotix.admin.platform

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Clipboard READ. On Wayland we read via the CLI/dbus tools; otherwise,
 *  or when they give nothing, AWT. */
object ClipboardRead {
    private fun run(vararg argv: String): String? {
        return try {
            val p = ProcessBuilder(*argv).redirectErrorStream(false)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = CompletableFuture.supplyAsync { p.inputStream.readBytes() }
            // Bounded wait so a hung tool cannot stall the caller; a timeout counts as nothing
            // read.
            if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); return null }
            // A failing tool yields null, and the next source is tried.
            if (p.exitValue() != 0) return null
            out.get().toString(Charsets.UTF_8)
        } catch (_: Throwable) { null }
    }

    /**
     * Only executable PATH entries count, so missing tools are skipped rather than launched.
     */
    private fun onPath(name: String) =
        (System.getenv("PATH") ?: "").split(':').any { it.isNotBlank() && File(it, name).canExecute() }

    /** Plain text from the system clipboard, or null if nothing. */
    fun text(): String? {
        val wayland = !System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
        if (wayland) {
            if (onPath("wl-paste"))
                // --no-newline keeps the text as copied, with no appended newline.
                run("wl-paste", "--no-newline", "--type", "text/plain")?.let { return it }
            for (qdb in listOf("qdbus6", "qdbus"))
                // Trailing newlines are trimmed, and an empty result falls through to the next
                // tool.
                if (onPath(qdb)) run(qdb, "org.kde.klipper", "/klipper", "getClipboardContents")
                    ?.trimEnd('\n')?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Off-Wayland, or the Wayland tools gave nothing: AWT.
        return runCatching {
            // The cast gives null for non-text content; any AWT error also yields null.
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
    }

}
