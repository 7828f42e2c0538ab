package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.web.WebPolicy

/** Signs a terminal tab's panel session back in by running a script in the tab's session. */
internal suspend fun Controller.signBackInJob(tab: TermTab, s: Server, address: String) {
    var ok = false
    try {
        val ps = withContext(p.io) { pair.health.panel(s, address) }
        val v: PanelSession? = (ps.result as? AppResult.Ok)?.value
        // Only letters, digits and "-_." of the token reach the injected script.
        val keep = v?.token?.filter { it.isLetterOrDigit() || it in "-_." }
        val door = v?.gateUrl?.let { WebPolicy.doorUrl(it, tab.lastPath) }
        val js = keep?.let { WebPolicy.resignScript(it, door) }
        // Any null along the chain (no Ok result, no token, no gate URL) leaves ok false, as does
        // a run not returning true.
        ok = js != null && tab.session?.run(js) == true
    } catch (e: Exception) {
        ok = false
    }
    // Cleared on every path, including after a caught throw.
    tab.resigning = false
    // Failure is reported at most once while resignToasted stays set.
    if (!ok && !tab.resignToasted) {
        tab.resignToasted = true
        say("Couldn't sign back in to ${s.name}", true)
    }
}
