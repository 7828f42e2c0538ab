package org.zalvotix.admin.api

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.ui.Palette

/**
 * Bundled, build-time edition overrides: a starting [theme] and [servers] to pre-seed.
 *
 * It is deliberately **minimal** (theme + servers only): [theme] is applied only when it
 * names a real built-in preset, and each [servers] entry only when it has a usable name/address.
 * Everything is non-destructive — preset servers are merged by id (never overwriting an existing
 * server). Absent/invalid ⇒ a no-op.
 */
@Serializable
class EditionDefaults(
    val theme: String? = null,
    val servers: List<PresetServer> = emptyList(),
) {
    /**
     * A server to pre-seed. Only neutral connection hints (name / address / user) are carried.
     */
    @Serializable
    class PresetServer(
        val name: String = "",
        val address: String = "", // host, host:port or user@host
        val user: String = "root",
    )

    /**
     * Applies these defaults onto [settings] and an existing [servers] list, returning the merged
     * result. An unknown [theme] id is ignored, a malformed preset is skipped,
     * and existing servers always win (a preset id already present is left untouched).
     */
    fun applyTo(settings: Settings, existing: List<Server>): Pair<Settings, List<Server>> {
        /**
         * The theme is copied only if Palette knows the id.
         */
        val s = if (theme != null && Palette.byId(theme) != null) settings.copy(themePreset = theme) else settings
        val added = servers
            .filter {
                // A preset needs a non-blank name and an address with no whitespace or '/'.
                it.name.isNotBlank() &&
                    it.address.isNotBlank() &&
                    it.address.none { c -> c.isWhitespace() || c == '/' } // looks like a host, not junk
            }
            .map {
                // The id is derived from the name alone: lowercased, with everything but letters
                // and digits dropped, so "My Server-2" becomes "preset-myserver2". Names that
                // differ only in case or punctuation get the same id, and a name with no letters
                // or digits gets "preset-server".
                val key = it.name.lowercase().filter(Char::isLetterOrDigit).ifEmpty { "server" }
                // A blank user falls back to root.
                Server(id = "preset-$key", name = it.name.take(60), host = it.address, sshUser = it.user.ifBlank { "root" })
            }
            .distinctBy { it.id } // the first preset with a given id is kept
            .filterNot { pre -> existing.any { it.id == pre.id } } // never overwrite a user server
        /**
         * Existing servers keep their order, and the accepted presets are appended after them.
         */
        return s to existing + added
    }

    companion object {
        /**
         * Parses build-time defaults; null on blank/invalid (no-op). A malformed
         * preset degrades to "no defaults", never a crash.
         */
        fun parse(json: String): EditionDefaults? {
            if (json.isBlank()) return null
            // Any decode failure becomes null instead of an exception.
            return runCatching { appJson.decodeFromString(serializer(), json) }.getOrNull()
        }

        /** The live brand's build-time defaults. */
        var brand: EditionDefaults? = parse("")
    }
}
