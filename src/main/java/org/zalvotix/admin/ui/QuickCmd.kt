package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A shortcut you run through the terminal, described in plain words. */
class QuickCmd(
    val icon: ImageVector,
    val label: String,
    val about: String,
    val command: String,
    val kind: QcKind = QcKind.READ,
    /** The group the shortcut is listed under. */
    val group: String,
    /** A warning shown before running it, or null when none is needed. */
    val warn: String? = null,
)
