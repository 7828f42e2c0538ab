package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.PartnerViewer

/**
 * The cross-app owning and installing: which member apps are installed, and
 * installing, waiting for or failing an APK.
 */
class PartnersHub(private val c: Controller) {

    /** The app being installed right now, for the progress UI. */
    var busy by mutableStateOf<String?>(null)

    /** 0..1 through the busy install. */
    var progress by mutableStateOf(0f)

    /** The app sent to the installer and now waiting for the user to finish. */
    var waiting by mutableStateOf<String?>(null)

    /** The last install that failed, and for which app. */
    var error by mutableStateOf<String?>(null)
    var errorApp by mutableStateOf<String?>(null)

    // Bumped to force a recheck; read in installed() so Compose re-runs it.
    private var rev by mutableStateOf(0)

    val available: Boolean
        get() = c.p.installer.available

    /**
     * Is [app] installed? A plain query, not observable state - but reading
     * [rev] and the controller's resumed state makes every Compose read of it
     * re-run when either changes, and [poll] bumps [rev] after a check.
     */
    fun installed(app: PartnerApp): Boolean {
        rev
        c.resumed
        return c.p.installer.installed(app.pkg)
    }

    /** The apps worth offering that are not installed yet. */
    fun missing(): List<PartnerApp> =
        if (!available) emptyList() else offered().filter { !installed(it) }

    /**
     * How much of the partner catalogue the connected people justify, read off
     * every managed panel.
     *
     * With no paired panel, or any panel not joined as a member, everything is
     * offered as for the owner. When every panel is joined as a member, the
     * apps are private only if every panel says so.
     */
    fun viewer(): PartnerViewer {
        // Only servers with pairing data count. Unpaired servers are left out of the decision.
        val joined = c.servers.mapNotNull { it.paired }
        return when {
            joined.isEmpty() -> PartnerViewer.OWNER
            !joined.all { it.isMember } -> PartnerViewer.OWNER
            else -> PartnerViewer(false, joined.all { it.appsPrivate == true })
        }
    }

    /** The partner apps offered to whoever is connected, built-in and reported together. */
    fun offered(): List<PartnerApp> =
        PartnerApps.forPerson(viewer(), c.partnerList)

    /**
     * Download the APK and open the system installer. Refuses any app without
     * both an APK address and a certificate.
     */
    fun install(app: PartnerApp) {
        // Only one install runs at a time. A call made while another install is busy is dropped
        // without setting an error.
        if (busy != null) return
        if (app.apkUrl.isBlank() || app.cert.isBlank()) {
            error = "${app.title} is not offered by this app."
            errorApp = app.id
            return
        }
        busy = app.id
        progress = 0f
        // The previous failure is cleared before starting, so the UI shows no stale error during a
        // new install.
        error = null
        errorApp = null
        c.scope.launch {
            val err = withContext(c.p.io) {
                c.p.installer.install(app) { progress = it }
            }
            // Cleared on both success and failure, so the next install() is not refused.
            busy = null
            if (err != null) {
                error = err
                errorApp = app.id
            } else {
                // Remember what was handed to the installer so poll can check on it.
                waiting = app.id
            }
        }
    }

    /**
     * Checks on the app waiting for the installer. If its package is now
     * present, clears the wait and returns the app; otherwise returns null.
     */
    fun poll(): PartnerApp? {
        val id = waiting ?: return null
        // Reported apps are searched too, since the awaited id may not be built in. An id found in
        // neither list ends the wait.
        val app = (PartnerApps.all + c.partnerList).firstOrNull { it.id == id }
            ?: run { waiting = null; return null }
        // This is bumped even when the package is still absent, so every Compose read of
        // installed() rechecks on each poll.
        rev++
        if (!c.p.installer.installed(app.pkg)) return null
        waiting = null
        return app
    }
}
