package org.zalvotix.admin.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import kotlin.io.walkTopDown

/**
 * Best-effort migration of the legacy app dir ([OLD_APP_DIR]) to [APP_DIR].
 * Skipped on Windows.
 */
object LegacyMove {
    /** Entries a new app dir may hold while still being joined with the legacy dir. */
    private val BROWSER_ONLY = setOf("webview-profile", "webview-engine")

    /**
     * Moves the legacy app dir to [APP_DIR] under each of [config]/[data]/[cache].
     * No-op on Windows or when no legacy name is set; each base is handled
     * independently and failures are swallowed.
     *
     * Per base:
     *  - legacy dir only -> atomic rename; if that fails, copy, verify the file count
     *    and delete the legacy dir (or purge the partial copy).
     *  - both exist -> if the new dir holds only [BROWSER_ONLY] entries and none of
     *    them also exist in the legacy dir, the legacy children are moved in
     *    atomically; otherwise the legacy dir is left untouched.
     *
     * Returns a description of each completed move.
     */
    fun run(
        config: File = xdg("XDG_CONFIG_HOME", ".config"),
        data: File = xdg("XDG_DATA_HOME", ".local/share"),
        cache: File = xdg("XDG_CACHE_HOME", ".cache"),
    ): List<String> {
        val moved = mutableListOf<String>()
        if (isWindows() || OLD_APP_DIR.isBlank()) return moved
        for (base in listOf(config, data, cache)) {
            val old = File(base, OLD_APP_DIR)
            val new = File(base, APP_DIR)
            // A symlinked legacy dir is never moved or copied, so the link's target is left where
            // it is.
            if (!old.isDirectory || Files.isSymbolicLink(old.toPath())) continue
            if (new.exists()) {
                // Only join into a new dir that holds nothing but browser engine dirs
                // and has no name clash with the legacy dir.
                val mine = new.list()?.toSet() ?: emptySet()
                // The clash check stops a legacy child from landing on an existing engine dir. If
                // one child's move fails partway, children already moved stay in the new dir.
                if (mine.all { it in BROWSER_ONLY } && mine.none { it in old.list().orEmpty() }) try {
                    for (child in old.listFiles().orEmpty()) {
                        Files.move(
                            child.toPath(), File(new, child.name).toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                    }
                    // File.delete removes only an empty dir; its result is ignored, so the join is
                    // recorded either way.
                    old.delete()
                    moved.add("${old.path} -> ${new.path} (joined)")
                } catch (_: Exception) { /* Atomic move failed => skip this base. */ }
                continue
            }
            try {
                // An atomic move fails across filesystems, which sends this base to the copy
                // fallback.
                Files.move(old.toPath(), new.toPath(), StandardCopyOption.ATOMIC_MOVE)
                moved.add("${old.path} -> ${new.path}")
            } catch (_: Exception) {
                try {
                    old.copyRecursively(new)
                    // A recursive copy is not atomic: verify the file count before
                    // deleting the legacy dir, else purge the partial copy.
                    if (old.walkTopDown().filter { it.isFile }.count() ==
                        new.walkTopDown().filter { it.isFile }.count()
                    ) {
                        old.deleteRecursively()
                        moved.add("${old.path} -> ${new.path} (copied)")
                    } else {
                        new.deleteRecursively()
                    }
                } catch (_: Exception) {
                    try { new.deleteRecursively() } catch (_: Throwable) { // Purge a partial copy.
                    }
                }
            }
        }
        return moved
    }
}
