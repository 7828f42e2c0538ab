/*
 * Checks how UnlockOutput turns the exit code, stdout, stderr and timeout of an unlock attempt
 * into an outcome with detail, and how it reads keyscan and keygen output. outcome renders a
 * result as its name, plus ": detail" when the detail is not empty.
 */
package org.zalvotix.admin.unlock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UnlockOutputTest {
    private fun outcome(exit: Int, err: String, out: String = "", timedOut: Boolean = false) =
        UnlockOutput.classify(exit, out, err, timedOut).let { if (it.detail.isEmpty()) "${it.outcome}" else "${it.outcome}: ${it.detail}" }

    @Test
    fun `what cryptroot-unlock and ssh print is read as the outcome of the unlock`() {
        assertEquals("UNLOCKED", outcome(0, "", "Please unlock disk cryptroot: \ncryptsetup: cryptroot set up successfully\n"))
        // The prompt was answered but an error followed, so the outcome is SENT with that error
        // line as detail.
        assertEquals("SENT: Error: Timeout reached while waiting for PID 412.", outcome(1, "", "Please unlock disk cryptroot: \nError: Timeout reached while waiting for PID 412.\n"))
        assertEquals("WRONG_PASSWORD", outcome(1, "", "cryptsetup: ERROR: cryptroot: cryptsetup failed, bad password or options?\n"))
        assertEquals("TOO_MANY_TRIES", outcome(1, "", "cryptsetup: ERROR: cryptroot: maximum number of tries exceeded\n"))
        // With both errors printed, too many tries wins over the bad password.
        assertEquals("TOO_MANY_TRIES", outcome(1, "", "cryptsetup: ERROR: cryptroot: cryptsetup failed, bad password or options?\n" +
            "cryptsetup: ERROR: cryptroot: maximum number of tries exceeded\n"))
        assertEquals("HOST_KEY_CHANGED", outcome(255, "@@@ WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED! @@@\nHost key verification failed.\n"))
        assertEquals("HOST_KEY_UNKNOWN", outcome(255, "No ED25519 host key is known for [server]:2222 and you have requested strict checking.\r\nHost key verification failed.\r\n"))
        // Permission denied on stderr decides, even with bad-password text on stdout.
        assertEquals("KEY_REFUSED", outcome(255, "root@server: Permission denied (publickey).\n", "bad password or options"))
        assertEquals("NO_ANSWER: ssh: connect to host server port 2222: Connection refused", outcome(255, "ssh: connect to host server port 2222: Connection refused\n"))
        // The remote end closing the connection counts as unlocked, with detail closed.
        assertEquals("UNLOCKED: closed", outcome(255, "Connection to server closed by remote host.\n"))
        // A timeout gives TIMED_OUT whatever the text says.
        assertEquals("TIMED_OUT", outcome(-1, "cryptsetup: cryptroot set up successfully", timedOut = true))
        assertEquals("OTHER: sh: cryptroot-unlock: not found", outcome(127, "sh: cryptroot-unlock: not found\n"))
    }

    @Test
    fun `a new unlock host key is shown by its fingerprints, from the scan without its comments`() {
        val scan = "# server:2222 SSH-2.0-dropbear_2022.83\n\n[server]:2222 ssh-ed25519 AAAAC3Nz\n# server:2222 SSH-2.0-dropbear_2022.83\n[server]:2222 ssh-rsa AAAAB3Nz\n"
        // Comment and empty lines are dropped, key lines kept in order.
        assertEquals("[server]:2222 ssh-ed25519 AAAAC3Nz\n[server]:2222 ssh-rsa AAAAB3Nz", UnlockOutput.keyLines(scan))
        val keygen = "256 SHA256:q1w2e3r4t5y6 [server]:2222 (ED25519)\n3072 SHA256:a1s2d3f4 [server]:2222 (RSA)\nnot a key line\n"
        // Each fingerprint keeps its key type in parentheses, and the line that is not a key line
        // gives nothing.
        assertEquals(listOf("SHA256:q1w2e3r4t5y6 (ED25519)", "SHA256:a1s2d3f4 (RSA)"), UnlockOutput.fingerprints(keygen))
    }
}
