package org.zalvotix.admin.platform

// The host lever: everything the app does to THIS machine, as plain helpers.
interface Local {
    /**
     * Runs argv as a host program. stdin and env are optional, and the default timeout is 20000
     * ms, which is 20 s.
     */
    fun run(argv: List<String>, stdin: String? = null, env: Map<String, String> = emptyMap(), timeoutMs: Int = 20000): RunResult

    // the way a secret reaches a host program, with its output streamed to onOutput
    fun runSecret(
        argv: List<String>,
        secret: CharArray,
        env: Map<String, String> = emptyMap(),
        timeoutMs: Int = 60000,
        onOutput: (String) -> Unit = {},
    ): RunResult

    fun appendPrivate(path: String, text: String) // append to a private file

    // the app's own runtime directory and the user's home
    fun runtimeDir(): String
    fun home(): String

    // absolute path of a resource shipped beside the app
    fun resource(name: String): String

    // path of the status panel's capture program
    fun statusScript(): String
    // path of the key the status panel uses
    fun statusKeyPath(): String

    // files --------------------------------------------------------------
    fun exists(path: String): Boolean

    // the public keys and the file names of the machine's ssh directory
    fun sshPublicKeys(): List<PublicKeyFile>
    /**
     * Defaults to an empty list, so an implementation may leave this out.
     */
    fun sshFiles(): List<String> = emptyList()
    fun readText(path: String): String?
    fun makeDir(path: String)
    // write text owner-only
    fun writePrivate(path: String, text: String)
    // write text
    fun writeText(path: String, text: String)
    fun prependLine(path: String, line: String)
    fun delete(path: String)
    // env var, null when absent
    fun envVar(name: String): String? = null
}
