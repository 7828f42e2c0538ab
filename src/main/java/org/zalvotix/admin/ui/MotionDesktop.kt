package org.zalvotix.admin.ui

import java.io.File

/**
 * Whether the Linux desktop is asking for reduced motion.
 *
 * Checks an explicit LIBREADMIN_REDUCED_MOTION=1 and the KDE setting that
 * scales every animation duration to zero. Anything it cannot read counts
 * as false.
 */
fun systemReducedMotion(): Boolean {
    // The variable wins before any file is read, and only the exact value "1" counts.
    if (System.getenv("LIBREADMIN_REDUCED_MOTION") == "1") return true
    return runCatching {
        val kde = File(System.getProperty("user.home"), ".config/kdeglobals")
        kde.isFile && kde.readLines().any {
            // Spaces are removed so "AnimationDurationFactor = 0" also matches.
            val value = it.trim().replace(" ", "")
            value.equals("AnimationDurationFactor=0", ignoreCase = true) ||
                value.equals("AnimationDurationFactor=0.0", ignoreCase = true)
        }
    }.getOrDefault(false)
}
