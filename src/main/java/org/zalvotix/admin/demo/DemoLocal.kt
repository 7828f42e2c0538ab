package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.PublicKeyFile
import org.zalvotix.admin.platform.RunResult

/**
 * The Local in demo mode: nothing runs, nothing is written. Every command
 * answers with exit code 127 at once; reads find nothing and writes are
 * silently dropped; the key list is empty and no file exists.
 */
object DemoLocal : Local {
    override fun runtimeDir(): String = "/demo/run"
    override fun home(): String = "/demo/home"

    /**
     * Every resource name yields empty text.
     */
    override fun resource(name: String): String = ""

    override fun statusScript(): String = ""

    override fun statusKeyPath(): String = "/demo/status_ed25519"

    /**
     * Exit code 127, the shell's command-not-found status, comes back at once whatever argv or
     * timeoutMs ask.
     */
    override fun run(argv: List<String>, stdin: String?, env: Map<String, String>, timeoutMs: Int) =
        RunResult(127, "", "Demo mode runs no programs")

    /**
     * Always false, consistent with readText giving null for every path.
     */
    override fun exists(path: String): Boolean = false

    override fun readText(path: String): String? = null
    /**
     * Writes, deletes and directory creation all do nothing, so later reads still find nothing.
     */
    override fun appendPrivate(path: String, text: String) {}
    override fun writePrivate(path: String, text: String) {}
    override fun writeText(path: String, text: String) {}
    override fun prependLine(path: String, line: String) {}
    override fun makeDir(path: String) {}
    override fun delete(path: String) {}

    override fun sshPublicKeys(): List<PublicKeyFile> = emptyList()

    override fun runSecret(
        argv: List<String>,
        secret: CharArray,
        env: Map<String, String>,
        timeoutMs: Int,
        onOutput: (String) -> Unit,
    ): RunResult {
        secret.fill('\u0000') // Wipe the secret even though nothing runs
        return RunResult(127, "", "Demo mode runs no programs")
    }
}
