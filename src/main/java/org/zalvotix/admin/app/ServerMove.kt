package org.zalvotix.admin.app

/** A byte count as a short human-readable size. */
fun bytesWords(b: Long): String = when {
    // Below 10 GB one decimal is kept: 2.5e9 gives "2.5 GB", 12e9 gives "12 GB".
    b >= 1_000_000_000 -> { val g = b / 1e9; if (g >= 10) "${g.toLong()} GB" else "${"%.1f".format(g)} GB" }
    b >= 1_000_000 -> "${b / 1_000_000} MB"
    else -> "${b / 1_000} kB"
}
