package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.ServerTheme

/** App-wide look: the picked preset, custom accent and portal preferences,
 * exposed as a derived [palette].
 */
object Look {
    /** The picked preset id. */
    private var preset by mutableStateOf("night-glass")

    /** Optional custom accent (hex). */
    private var custom by mutableStateOf<String?>(null)

    /** Whether the intro animation plays on launch. */
    var startupAnimation by mutableStateOf(true)

    /** Whether the user has already picked a portal. */
    var portalChosen by mutableStateOf(false)

    /** Portal preferences. */
    var portal by mutableStateOf(PortalPrefs())

    // Cache the derived palette; rebuild it only when its key changes.
    private var cached: Palette = BrandTheme.apply(Palette.NIGHT)
    private var cachedKey: String = "night-glass||${BrandTheme.rev}"

    /** A palette registered for the current page. */
    var page: Palette? = null

    /** Clear [page] and [scoped] only if they are still [mine]; clearing
     *  [scoped] bumps [epoch]. */
    fun release(mine: Palette) {
        if (page === mine) page = null
        if (scoped === mine) {
            scoped = null
            epoch++
        }
    }

    /** The active palette. [scoped] wins; [epoch] is read so clearing it
     *  recomposes. */
    val palette: Palette
        get() {
            epoch      // observe, so a release recomposes

            scoped?.let {
                return it
            }

            // Following the server: derive from its theme, or Night when there is none.
            if (preset == FOLLOW && custom == null) {
                val s = followSource?.invoke()
                val key = "$FOLLOW|${s?.id}|${s?.accent}|${BrandTheme.rev}"
                if (key != cachedKey) {
                    cached = BrandTheme.apply((Palette.forServer(s) ?: Palette.NIGHT))
                    cachedKey = key
                }
                return cached
            }

            val key = "$preset|${custom.orEmpty()}|${BrandTheme.rev}"
            if (key != cachedKey) {
                cached = BrandTheme.apply(Palette.of(preset, custom))
                cachedKey = key
            }
            return cached
        }

    /** A palette that overrides the look while set. */
    var scoped: Palette? = null
    private var epoch by mutableStateOf(0)

    /** Apply stored look settings. */
    fun apply(presetId: String, customHex: String?, startup: Boolean, portalPrefs: PortalPrefs = PortalPrefs()) {
        preset = presetId
        custom = customHex
        startupAnimation = startup
        portal = portalPrefs
    }

    /** Preset id that follows the server's theme. */
    const val FOLLOW = "server"

    /** The server theme to follow when [preset] is [FOLLOW]; a null theme
     *  yields Night. */
    var followSource: (() -> ServerTheme?)? = null
}
