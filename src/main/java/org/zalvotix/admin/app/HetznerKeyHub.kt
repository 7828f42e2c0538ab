package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.hetzner.HetznerTokenFlow
import org.zalvotix.admin.platform.TerminalSession

/**
 * The in-app sign-in for Hetzner: opens Hetzner's console in an in-app window, lets `HetznerTokenFlow`
 * make a token named after the company key, and hands that token on to `LibreVault`. A device with no
 * in-app window keeps the paste box.
 */
class HetznerKeyHub(private val c: Controller) {

    companion object {
        /** The provider id this hub signs in for. */
        const val ID = "hetzner-cloud"
    }

    var flow: HetznerTokenFlow? by mutableStateOf(null)
        private set
    var session: TerminalSession? by mutableStateOf(null)
        private set

    /** The paste box for a device that cannot sign in here. */
    var pasting by mutableStateOf(false)

    val canSignIn: Boolean get() = c.p.hetznerSignIn.available

    /**
     * Open Hetzner's console in the app. True when a page is open, false when not, in which case the
     * caller falls back to the paste box. Once the flow has made a token, it is saved through [save].
     */
    fun start(): Boolean {
        // A second start while a flow is live keeps the open page and opens no new one.
        if (flow != null) return true
        if (!canSignIn || !c.companyKeys.ready) {
            c.p.log("hetzner link: cannot open the sign-in here (${
                if (!canSignIn) "this device has no in-app window, paste instead"
                else "LibreVault is not ready"
            })")
            return false
        }
        // The token callback closes the page before saving, so flow and session are already null
        // when the draft is checked.
        val f = HetznerTokenFlow(
            wantName = c.ovh.keyName(),
            log = { c.p.log(it) },
            onToken = { token ->
                c.p.log("hetzner link: token made, handing it to LibreVault")
                close(); save(token)
            })
        // If open gives null, flow and session stay null, so a later start can try again.
        val opened = c.p.hetznerSignIn.open(
            "https://console.hetzner.cloud/", f, c.settings.inspectPages) ?: return false
        flow = f
        session = opened
        pasting = false
        c.p.log("hetzner link: console opened in the app")
        return true
    }

    /** Put a finished token into the provider draft and check and save it. */
    internal fun save(token: String) {
        // A signed-in token goes through the same provider draft, under "token", as a pasted one.
        c.providers.phase = DraftPhase.EDITING
        c.providers.draft["token"] = token
        c.p.log("hetzner link: checking the token with one read-only question")
        c.providers.checkAndSave(ID)
    }

    fun close() {
        session?.close()
        session = null
        flow = null
    }

    fun pasteInstead() {
        c.p.log("hetzner link: person chose to paste the token")
        // The flow is told to give up while it is still set, since close clears it.
        flow?.giveUp()
        close()
        pasting = true
    }

    /** The page back first, and out of the page only at its own front. */
    fun back() {
        val s = session
        // s.back() is false at the page's own front; only then does the page close.
        if (s == null || !s.back()) close()
    }
}
