package org.zalvotix.admin.platform

import org.zalvotix.admin.model.Server

/** One way to run SSH commands against a server or a raw address. */
interface SshAccess {
    /**
     * Output and exit status come back in [RunResult]. Commands that need a secret kept out of
     * [SshCall] go through [runSecret].
     */
    fun run(call: SshCall): RunResult

    /** Retry a failed sign-in. The default does nothing. */
    fun loginRetry(s: Server) {}

    /** Start a deliberate change on [s]. The default does nothing. */
    fun deliberateBegin(s: Server) {}

    /** End a deliberate change on [s]. The default does nothing. */
    fun deliberateEnd(s: Server) {}

    /** [run] with [secret] handed over separately; output goes to [onOutput]. */
    fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit = {}): RunResult

    /** Whether [openDriven] can open a terminal here. */
    val canDrive: Boolean

    /**
     * May return null; [canDrive] says beforehand whether a terminal can open. [onExit] receives
     * the terminal's exit code.
     */
    fun openDriven(
        title: String,
        call: SshCall,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession?

    fun upload(call: SshCall, files: List<SshUpload>): RunResult

    /**
     * Agent state with no server involved. [SignIn.AGENT_OFF] and [SignIn.KEY_LOCKED] mean a
     * sign-in cannot go ahead yet.
     */
    fun ready(): SignIn

    fun signIn(s: Server, readOnly: Boolean): SignIn

    /**
     * Takes the same server and [readOnly] pair as [signIn].
     */
    fun closeConnection(s: Server, readOnly: Boolean)

    /** The keys a host offers. */
    fun scanHostKeys(host: String, port: Int, timeoutMs: Int = 15_000): String

    /** The fingerprints of [keyLines]. */
    fun fingerprints(keyLines: String): String

    /** Where [at] keeps its known_hosts. */
    fun knownHostsPath(at: SshAt): String

    /** Drop [host]'s known_hosts entry. */
    fun forgetHost(host: String, port: Int): String?

    /** Whether this machine has its own key; false by default. */
    val hasDeviceKey: Boolean
        get() = false

    /** This machine's own public key, made first when [create] is set; null by default. */
    fun deviceKey(create: Boolean): String? = null

    /** Replace this machine's own key; null by default. */
    fun resetDeviceKey(): String? = null

    /** This machine's own key as a sign-in identity (a [SshWho.Pem] where it keeps one); null by
     *  default. */
    fun devLookup(): SshWho? = null

    /** This machine's own public key line, as it stands in a server's authorized_keys; null when
     *  it has none. */
    fun publicKeyLine(): String? = deviceKey(false)

    /** Put the keys from [lines] into [host]'s known_hosts. The default does nothing. */
    fun trustHostKeys(host: String, port: Int, lines: List<String>) {}

    fun readOnlyKey(create: Boolean): String?

    fun offeredKeys(): List<OfferedKey>
}
