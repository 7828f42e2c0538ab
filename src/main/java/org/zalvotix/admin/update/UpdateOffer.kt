package org.zalvotix.admin.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One published build as advertised by the version manifest, verified for use:
 * a semver `version`, a lowercase 64-hex `sha256`, and a sane byte `size`.
 * A manifest is only turned into an offer when all of those check out.
 * Versions compare via [SelfVersion.compare].
 */
data class UpdateOffer(val version: String, val sha256: String, val size: Long, val url: String) {

    /** Serialize this verified offer for the persistence store (round-trips [parse]). */
    fun toJson(): String =
        """{"version":"$version","sha256":"$sha256","size":$size,"url":"$url"}"""

    companion object {
        /** Max plausible installer size; guards against a pathological server
        advertising an absurd artifact size. */
        const val MAX_BYTES = 400L * 1024 * 1024

        /**
         * Only lowercase hex matches, so both parsers lowercase the hash before checking it.
         */
        private val HEX = Regex("^[0-9a-f]{64}$")

        /**
         * Parse a version-manifest JSON body, or null if it isn't a well-formed,
         * trustworthy offer (missing fields, malformed version/sha256, or a size outside
         * the sane range). The url is taken from [spec], always the instance's own
         * canonical [UpdateSpec.fileUrl], never a remote-chosen one.
         */
        fun parse(text: String?, spec: UpdateSpec): UpdateOffer? {
            if (text == null) return null
            // A body that is not valid JSON, or not a JSON object, gives null instead of throwing.
            val o = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { return null }
            return from(o, spec)
        }

        private fun from(o: JsonObject, spec: UpdateSpec): UpdateOffer? {
            // jsonPrimitive throws when a field holds an object or array; the catch turns that
            // into null.
            return try {
                val v = o["version"]?.jsonPrimitive?.content ?: return null
                val sha = o["sha256"]?.jsonPrimitive?.content?.lowercase() ?: return null
                // A JSON number or a quoted digit string both parse here; "1.5" or an empty value
                // is rejected.
                val size = o["size"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
                // Reuse SelfVersion's check: the manifest's advertised version
                // must parse as semver.
                if (SelfVersion.compare(v, "0.0.0") == null) return null
                if (!HEX.matches(sha)) return null
                // MAX_BYTES is 400 × 1024 × 1024 = 419,430,400 bytes; zero and negative sizes are
                // rejected too.
                if (size !in 1..MAX_BYTES) return null
                // Any url field in the manifest is ignored.
                UpdateOffer(version = v, sha256 = sha, size = size, url = spec.fileUrl)
            } catch (e: Exception) { null }
        }

        /**
         * Parse a PERSISTED offer with [parse]'s validation. If the stored `url` is
         * exactly this instance's per-release path for the offer's version
         * ([UpdateSpec.releaseFileUrl]), that url is kept; otherwise the offer
         * keeps the canonical [UpdateSpec.fileUrl].
         */
        fun fromStored(text: String?, spec: UpdateSpec): UpdateOffer? {
            // Once parse has returned an offer, text is known to be non-null.
            val o = parse(text, spec) ?: return null
            val kept = try {
                // The JSON is parsed a second time because parse ignores the stored url.
                Json.parseToJsonElement(text!!).jsonObject["url"]?.jsonPrimitive?.content
            } catch (e: Exception) { null }
            // Without releases, releaseFileUrl is null and never equals a stored url, so the offer
            // falls back to fileUrl.
            return if (kept != null && kept == spec.releaseFileUrl(o.version)) o.copy(url = kept) else o
        }

        /**
         * Accepts "v1.2.3" or "1.2.3" and captures "1.2.3". Suffixes such as "-rc1", and parts
         * longer than six digits, never match.
         */
        private val TAG = Regex("^v?(\\d{1,6}\\.\\d{1,6}\\.\\d{1,6})$")

        /**
         * Build an offer from a `releases/latest` JSON body. The installable hash
         * comes from `<asset>.sha256`, fetched via [shaFile] (which returns the
         * body of an absolute URL, or null on any failure). Drafts and
         * pre-releases are never offered.
         */
        fun fromRelease(
            release: String?,
            shaFile: (String) -> String?,
            spec: UpdateSpec,
        ): UpdateOffer? {
            return try {
                if (release == null) return null
                val o = Json.parseToJsonElement(release).jsonObject
                // Only the literal value true excludes the release; a missing or false flag lets
                // it through.
                if (o["draft"]?.jsonPrimitive?.content == "true") return null
                if (o["prerelease"]?.jsonPrimitive?.content == "true") return null
                val tag = o["tag_name"]?.jsonPrimitive?.content.orEmpty()
                val version = TAG.matchEntire(tag)?.groupValues?.get(1) ?: return null
                val asset = spec.asset(version)
                // Without a releases repo there is no per-release URL, so no offer is built.
                val url = spec.releaseFileUrl(version) ?: return null
                val assets = o["assets"] as? JsonArray ?: return null
                // The size comes from the first asset whose name equals spec.asset(version).
                val size = assets.map { it.jsonObject }
                    .firstOrNull { it["name"]?.jsonPrimitive?.content == asset }
                    ?.get("size")?.jsonPrimitive?.content?.toLongOrNull()
                    ?: return null
                // `<asset>.sha256` is `HASH  name` (sha256sum format). The
                // trailing \r of CRLF bodies is whitespace to the split.
                val hash = shaFile("$url.sha256")?.trim()?.split(Regex("\\s+"))?.firstOrNull()
                    ?: return null
                // The hash is lowercased because HEX accepts lowercase only.
                val sha = hash.lowercase()
                if (!HEX.matches(sha)) return null
                if (size !in 1..MAX_BYTES) return null
                UpdateOffer(version = version, sha256 = sha, size = size, url = url)
            } catch (e: Exception) { null }
        }
    }
}
