package org.zalvotix.admin.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import org.zalvotix.admin.oneapp.AppIconFile
import org.zalvotix.admin.oneapp.AppTile

/**
 * Cache for tiles the SHIPPED catalog doesn't know. Known apps keep showing by
 * code with no fetch; ONLY custom apps cost a request, and only until we have
 * tried their icon.
 *
 * Every entry is scoped by server id: "pics" on this portal is not "pics" on
 * another.
 */
object ServerAppIcons {

  private val have = mutableStateMapOf<String, ImageBitmap>()

  /** Icon reference we have ALREADY tried, per tile — even when it failed, so a
   *  broken icon is not fetched again on every refresh. */
  private val tried = HashMap<String, String>()

  private fun key(serverId: String, app: String) = "$serverId|$app"

  fun of(serverId: String, app: String): ImageBitmap? = have[key(serverId, app)]

  /** Custom tiles whose icon we should now fetch. Known apps never appear here:
   *  `AppIcons.of` covers them. */
  fun wanted(serverId: String, tiles: List<AppTile>): List<AppTile> = tiles.filter {
    // A changed reference makes the tile wanted again, even after a failed try.
    it.serverIcon != null &&
      AppIcons.of(it.app) == null &&
      // Fetch only what we have not ALREADY tried with this reference.
      tried[key(serverId, it.app)] != it.serverIcon
  }

  /**
   * Store what a fetch produced. Takes the ENTRY, not just the app name: the
   * reference we tried is read from the tile, so the caller cannot record a
   * different one than it fetched.
   *
   * A failed fetch or decode leaves no icon for the tile.
   */
  fun store(serverId: String, tile: AppTile, file: AppIconFile?) {
    // A tile without a server icon returns on the next assignment, recording nothing and keeping
    // any stored bitmap.
    val k = key(serverId, tile.app)
    // Remember the attempt whatever the outcome — success and failure alike.
    tried[k] = tile.serverIcon ?: return
    if (file == null) {
      have.remove(k)
      return
    }
    val decoded = when (file.type) {
      "image/png" -> runCatching { decodeStill(file.bytes) }.getOrNull()
      "image/svg+xml" -> SvgSafety.check(file.bytes)
        ?.let { decodeSvg(it, 96) }
      else -> null
    }
    // A failed decode drops any earlier bitmap for this tile, so an old icon never outlives a new
    // reference.
    if (decoded != null) have[k] = decoded else have.remove(k)
  }

  /**
   * Put a failed tile back on the fetch list.
   *
   * Passing the server id too keeps names from different servers apart.
   */
  fun retryLater(serverId: String, app: String) {
    tried.remove(key(serverId, app))
  }

  fun forget(serverId: String) {
    // The prefix ends with the separator, so forgetting "a" leaves the keys of "ab". The filter
    // copies the keys before removal, so neither map is changed while it is iterated.
    have.keys.filter { it.startsWith("$serverId|") }.forEach { have.remove(it) }
    tried.keys.filter { it.startsWith("$serverId|") }.forEach { tried.remove(it) }
  }
}
