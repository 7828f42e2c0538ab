package org.zalvotix.admin.update

import kotlin.text.removePrefix
import kotlin.text.substringAfter
import kotlin.text.substringBefore

/**
 * Everything that varies between the update clients, as one immutable spec:
 * phone (apk) or Linux (deb) packages, each with its own installed version.
 */
class UpdateSpec(
    /** log/notification label, e.g. "admin". */
    val appName: String,
    /** publish dir + artifact stem: `/download/<stem>.json`, `/download/<stem>.<ext>`. */
    val stem: String,
    /** `deb` / `apk`: the artifact extension. */
    val ext: String,
    /** the running version to compare the published one against. */
    val installed: String,
    val base: String = BASE,
    /** repo URL whose RELEASES are installable
     * (`<releases>/releases/download/v<version>/<asset(version)>`, hash from its
     * `.sha256` sibling); null = the custom-server update flow. */
    val releases: String? = null,
    /** asset filename for [version]. */
    val asset: (version: String) -> String = { "" },
) {
    /** `<base>/<stem>.json`: the official-server update flow. */
    val versionUrl: String get() = "$base/$stem.json"

    /** `<base>/<stem>.<ext>`: the official-server update flow. */
    val fileUrl: String get() = "$base/$stem.$ext"

    /** phone (apk) vs Linux package. */
    val phone: Boolean get() = ext == "apk"

    /**
     * The "latest release" API endpoint URL on the host of [releases], derived
     * at call time. Null without releases.
     */
    val latestReleaseUrl: String? get() =
        releases?.let { r ->
            val host = r.removePrefix("https://").substringBefore('/')
            val repo = r.removePrefix("https://").substringAfter('/')
            "https://$host/api/v1/repos/$repo/releases/latest"
        }

    /** The per-release installable URL for [version], which
     * `UpdateOffer.fromStored` also pins persisted offers to. Null without releases. */
    fun releaseFileUrl(version: String): String? =
        releases?.let { "$it/releases/download/v$version/${asset(version)}" }

    companion object {
        /**
         * This is the default base. versionUrl and fileUrl are getters, so they are rebuilt from
         * base on every read.
         */
        const val BASE = "https://updates.example/download"

        /**
         * name becomes appName and app becomes the stem. For example, phone("x", "admin", …) gives
         * versionUrl "<BASE>/x.json".
         */
        fun phone(
            app: String, name: String, installed: String,
            releases: String? = null, asset: (String) -> String = { "" },
        ) = UpdateSpec(name, app, "apk", installed, releases = releases, asset = asset)

        /** Android app spec with its releases repo and per-version asset name. */
        fun zalvotixPhone(app: String, name: String, installed: String) =
            phone(app, name, installed, "https://git.example/owner/app") { v ->
                "zalvotix-app-$v.apk"
            }

        /** Linux .deb spec. */
        fun linux(app: String, name: String, installed: String) =
            UpdateSpec(name, "$app-linux", "deb", installed)

    }
}
