@file:JvmName("WebTabsKt")

package org.zalvotix.admin.platform

/** The pinned web engine build. */
private const val ENGINE_BUILD: String = "kcef-2025.03.23"

/** One lazy logger per purpose, at file level. */
internal val ovhLog by lazy { DesktopLog() }

internal val alphaLog by lazy { DesktopLog() }

/**
 * WebPaste writes to this, so it is built on the first paste.
 */
internal val pasteLog by lazy { DesktopLog() }
