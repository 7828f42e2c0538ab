package org.zalvotix.admin.app

/** Strips ANSI escape codes, such as colours, from the text. */
fun plainText(s: String): String = s.replace(Regex("\u001B\\[[0-9;]*[A-Za-z]"), "")

/**
 * Finds the last `marker=<number>` in [out] and returns the number, or null when the marker
 * never appeared.
 */
fun markedRc(out: String, marker: String): Int? =
    Regex("$marker=(\\d+)").findAll(out).lastOrNull()?.groupValues?.get(1)?.toInt()
