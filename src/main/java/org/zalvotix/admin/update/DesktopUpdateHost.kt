package org.zalvotix.admin.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * Linux desktop host. Installing runs the packaged self-update helper through pkexec and
 * turns its exit code and output into a message for the user.
 */
class DesktopUpdateHost(
    configDir: File,
    private val helper: String,
    private val relaunch: () -> Unit,
    private val quit: () -> Unit,
    private val notify: (title: String, body: String, open: () -> Unit) -> Boolean,
    private val raise: () -> Unit = {},
    private val pkexec: String = "/usr/bin/pkexec",
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UpdateHost {

    override val store: UpdateStore = FileUpdateStore(File(configDir, "updates.properties"))

    // NORMAL never follows a redirect from https to http, so the https-only rule in fetch still
    // holds.
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override fun now(): Long = clock()

    override fun fetch(url: String): String? {
        // Only https is fetched; bodies of 256 KiB or more are refused.
        if (!url.startsWith("https://")) return null
        return try {
            val r = http.send(
                HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("Accept", "application/json")
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // length counts chars, so the limit is 262144 chars. The whole body is read before
            // this check.
            if (r.statusCode() == 200 && r.body().length < 256 * 1024) r.body() else null
        } catch (_: Exception) {
            null
        }
    }

    override fun notifyReady(spec: UpdateSpec, version: String): Boolean {
        return notify(
            "${spec.appName} $version is ready",
            "Open ${spec.appName} to update",
            raise,
        )
    }

    override fun install(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): String? {
        // Without an executable helper this copy cannot update itself.
        if (!File(helper).canExecute()) {
            return "This copy of ${spec.appName} was not installed from its package, so it " +
                "cannot update itself. Get the new version at updates.example/download."
        }
        // Merging stderr into stdout lets an LPERR line on either stream reach the message lookup.
        val pc = try {
            ProcessBuilder(pkexec, helper).redirectErrorStream(true).start()
        } catch (_: Exception) {
            return "The update could not start."
        }
        // The helper gets no input.
        pc.outputStream.close()
        // The output is read on its own thread while waiting, so the helper never stalls on a full
        // pipe and the time limit still applies.
        var log = ""
        val reader = Thread {
            log = runCatching { pc.inputStream.bufferedReader().readText() }.getOrDefault("")
        }.apply { isDaemon = true; start() }
        if (!pc.waitFor(20, TimeUnit.MINUTES)) {
            pc.destroyForcibly()
            return "The update took too long and was stopped."
        }
        reader.join()
        // For other codes, the last output line starting with "LPERR: " becomes the message. For
        // example, "LPERR: disk full" shows as "disk full".
        return when (pc.exitValue()) {
            0 -> {
                // relaunch comes before quit, so the restart is started while this process is
                // still alive.
                relaunch()
                quit()
                null
            }
            // pkexec's codes for an authorization that was refused or could not be obtained.
            126, 127 -> "The update was not allowed on this computer."
            else -> log.lineSequence().lastOrNull { it.startsWith("LPERR: ") }
                ?.removePrefix("LPERR: ") ?: "The update did not work. Please try again."
        }
    }

    companion object {
        /**
         * Starts [cmd] after a two-second wait, in its own session. The command is handed
         * to sh as arguments through `"$@"` rather than pasted into the script string.
         */
        fun relaunchLater(cmd: List<String>) {
            runCatching {
                // setsid gives the command its own session, so it outlives this process. The lone
                // "sh" becomes $0, so cmd fills "$@" from $1 unchanged.
                ProcessBuilder(
                    listOf("setsid", "sh", "-c", "sleep 2; exec \"\$@\"", "sh") + cmd,
                ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            }
        }
    }
}
