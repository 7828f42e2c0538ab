/*
 * Resolves per-user config, data and cache directories. On Windows they come from APPDATA or
 * LOCALAPPDATA plus the brand's Windows folder; elsewhere they come from XDG variables plus the
 * brand's app directory, with paths under the user's home as fallbacks.
 */
package org.zalvotix.admin.platform

import java.io.File

import org.zalvotix.admin.brand.Brand

internal fun userHome(): String = System.getProperty("user.home")

/** Branded app directory name, taken from the brand. */
internal val APP_DIR get() = Brand.appDir
internal val OLD_APP_DIR get() = Brand.oldAppDir

/**
 * A blank or unset variable counts as missing; for example, with XDG_CONFIG_HOME unset, the result
 * is <home>/.config.
 */
internal fun xdg(env: String, fallback: String): File =
  File(System.getenv(env)?.takeIf { it.isNotBlank() } ?: "${userHome()}/$fallback")

private val isWindows = System.getProperty("os.name").orEmpty().lowercase().contains("windows")

internal fun isWindows(): Boolean = isWindows

/** Windows known-folders: `%APPDATA%`=Roaming (config), `%LOCALAPPDATA%`=Local (data/cache). */
private fun winDir(env: String, fallback: String): File =
  File(System.getenv(env)?.takeIf { it.isNotBlank() } ?: "${userHome()}\\$fallback", Brand.winAppDir)

internal fun configDir(): File =
  if (isWindows) winDir("APPDATA", "AppData\\Roaming") else File(xdg("XDG_CONFIG_HOME", ".config"), APP_DIR)

internal fun dataDir(): File =
  if (isWindows) winDir("LOCALAPPDATA", "AppData\\Local") else File(xdg("XDG_DATA_HOME", ".local/share"), APP_DIR)

/**
 * On Windows the cache sits inside the data directory, as %LOCALAPPDATA%\<winAppDir>\cache.
 */
internal fun cacheDir(): File =
  if (isWindows) File(dataDir(), "cache") else File(xdg("XDG_CACHE_HOME", ".cache"), APP_DIR)
