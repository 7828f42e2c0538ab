package org.zalvotix.admin.platform

import java.io.File

/**
 * WINDOW MEMORY — the app remembers its window.
 *
 * Size, position and maximized state are kept in a plain window.state
 * key=value file, and theme/accent ride along in the same file. A missing,
 * unreadable or implausible file yields no remembered state.
 */
data class WindowMemory(
    val width: Int,
    val height: Int,
    val x: Int? = null,
    val y: Int? = null,
    val maximized: Boolean = false,
    val theme: String? = null,
    val accent: String? = null
) {
    fun format(): String = buildString {
        appendLine("width=$width")
        appendLine("height=$height")
        // Position is written only as a pair, so a half-known position is never saved.
        if (x != null && y != null) {
            appendLine("x=$x")
            appendLine("y=$y")
        }
        appendLine("maximized=$maximized")
        if (!theme.isNullOrBlank()) appendLine("theme=$theme")
        if (!accent.isNullOrBlank()) appendLine("accent=$accent")
    }

    companion object {
        const val FILE = "window.state"
        const val MIN_W = 360
        const val MIN_H = 400

        fun parse(text: String): WindowMemory? {
            // Lines without '=' are skipped, and only the first '=' splits, so a value may itself
            // contain '='. With duplicate keys the last one wins.
            val m = text.lines().mapNotNull { line ->
                val parts = line.split('=', limit = 2)
                if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
            }.toMap()
            val w = m["width"]?.toIntOrNull() ?: return null
            val h = m["height"]?.toIntOrNull() ?: return null
            // Sanity: never restore an implausible geometry.
            if (w < MIN_W || h < MIN_H || w > 10000 || h > 10000) return null
            val x = m["x"]?.toIntOrNull()
            val y = m["y"]?.toIntOrNull()
            return WindowMemory(
                width = w, height = h, x = x, y = y,
                maximized = m["maximized"] == "true",
                theme = m["theme"]?.takeIf { it.isNotBlank() },
                accent = m["accent"]?.takeIf { it.isNotBlank() }
            )
        }

        /**
         * Any read failure yields null, the same as a missing file.
         */
        fun load(dir: File = configDir()): WindowMemory? = try {
            File(dir, FILE).takeIf { it.isFile }?.let { parse(it.readText()) }
        } catch (_: Exception) { null }

        /**
         * Directory or write failures are swallowed, so saving never interrupts the app.
         */
        fun save(w: WindowMemory, dir: File = configDir()) {
            try {
                dir.mkdirs()
                File(dir, FILE).writeText(w.format())
            } catch (_: Exception) {}
        }
    }
}
