package org.zalvotix.admin.health

import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Reads `lp status snapshot` over the controller's SSH client.
 *
 * A server without the command prints a sentinel instead of a snapshot,
 * and that reads as null, not as a failure.
 */
class SshSnapshotReader(private val c: Controller) : StatusSnapshotReader {

    /**
     * Null covers an ssh failure, a server without the CLI, and a snapshot that won't parse or is
     * too old. A failed refresh retries once from the cache, and that second call can't recurse
     * because refresh is false.
     */
    override suspend fun read(s: Server, refresh: Boolean): HealthDoc? {
        // Without a refresh, read the cached file from either location;
        // exit 3 when neither is readable.
        val read =
            if (!refresh) {
                "for f in /zalvotix-system/status-snapshot.json /docker/status-snapshot.json; do" +
                    " if [ -r \"\$f\" ]; then cat \"\$f\"; exit 0; fi; done\nexit 3\n"
            } else {
                LpCli.script(StatusSnapshot.REFRESH, 30)
            }
        // A refresh makes the server observe again, so it gets a longer timeout.
        val r = withContext(c.p.io) {
            c.ssh.run(
                SshCall(
                    to = SshTo.OfServer(s),
                    who = c.bank.who(s),
                    // The script goes to sh's stdin.
                    command = "sh -s",
                    stdin = read,
                    timeoutMs = if (refresh) 50_000 else 15_000,
                ),
            )
        }
        // Exit 255 is ssh failing; lp-no-cli is a server without the CLI.
        if (r.exit == 255 || r.out.contains("lp-no-cli")) return null
        // Age is measured against this device's clock, so a skewed clock can reject a fresh
        // snapshot.
        val doc = StatusSnapshot.parse(r.out, nowMs = c.p.now())
        // A refresh that yields nothing falls back to the cached file.
        if (doc == null && refresh) return read(s, refresh = false)
        return doc
    }
}
