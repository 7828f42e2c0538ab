package org.zalvotix.admin.demo

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.OfferedKey
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.TerminalSession

/**
 * Refuses to contact anything — a demo that reaches for the network is not a demo.
 * Every command and upload ends with the same refusal; sign-in always succeeds.
 */
internal object DemoSsh : SshAccess {

    /**
     * Exit status 255, as ssh reports a failed connection, with no output and the reason as the
     * message.
     */
    private fun refusal() = RunResult(255, "",
        "Demo mode contacts no server")

    override fun run(call: SshCall): RunResult = refusal()
    override fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit): RunResult {
        // The secret is blanked even though nothing is sent; onOutput is never called.
        secret.fill('\u0000')
        return refusal()
    }

    /** False: the demo opens no terminal, see [openDriven]. */
    override val canDrive = false

    /** No terminal session is ever opened in a demo. */
    override fun openDriven(
        title: String, call: SshCall,
        onOutput: (String) -> Unit, onExit: (Int) -> Unit,
    ): TerminalSession? = null

    override fun upload(call: SshCall, files: List<SshUpload>): RunResult = refusal()
    override fun ready(): SignIn = SignIn.OK
    /**
     * Sign-in reports success so it never stops the flow; the refusal comes from run and upload.
     */
    override fun signIn(s: Server, readOnly: Boolean) = SignIn.OK
    override fun closeConnection(s: Server, readOnly: Boolean) {}
    /**
     * No keys are scanned, so there is nothing to fingerprint either.
     */
    override fun scanHostKeys(host: String, port: Int, timeoutMs: Int): String = ""
    override fun fingerprints(keyLines: String): String = ""
    /**
     * A fixed path; no file there is read or written.
     */
    override fun knownHostsPath(at: SshAt): String = "/demo/known_hosts"

    /** Nothing here was ever learned, so there is nothing to forget. */
    override fun forgetHost(host: String, port: Int): String? = null

    /** A demo creates no key. */
    override fun readOnlyKey(create: Boolean): String? = null

    /** No keys are loaded. */
    override fun offeredKeys(): List<OfferedKey> = emptyList()
}
