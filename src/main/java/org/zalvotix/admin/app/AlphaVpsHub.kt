package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.locks.ReentrantLock
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsSession
import org.zalvotix.admin.alphavps.AlphaVpsView
import org.zalvotix.admin.alphavps.AvNeedsPerson
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.AlphaVpsProvider
import org.zalvotix.admin.provider.AvHost
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * AlphaVPS state, talked to over their web panel from a real window the user signs in
 * and acts in.
 *
 * One job at a time: the AlphaVPS session is a single page, not a pool, so jobs take
 * turns through the lock instead of fighting over it.
 */
class AlphaVpsHub(private val c: Controller) : HostHub, AvHost {

    override val id = ID
    override val connected get() = c.p.alphaVpsWindows.available

    /** Servers loaded from the account, by service id. */
    override val remote = mutableStateMapOf<String, RemoteServer>()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    /** The live window. Null until an AlphaVPS page exists. */
    var view by mutableStateOf<AlphaVpsView?>(null)
        private set

    /** Whether the window is showing right now. */
    var shown by mutableStateOf(false)
        private set

    /** What the session asks the person to do, or null while it works or has finished. */
    var ask by mutableStateOf<String?>(null)
        private set

    /** The action running right now, or null. */
    var busy by mutableStateOf<String?>(null)
        private set

    /**
     * Why a run asked a person for help. The hand-over survives past the run's own
     * busy state: once the worker stops, this keeps the window up until the person
     * closes it.
     */
    var handoverWords by mutableStateOf<String?>(null)
        private set

    override val provider: HostingProvider by lazy { AlphaVpsProvider(c.p, this) }

    private val av: AlphaVpsProvider get() = provider as AlphaVpsProvider

    private var session: AlphaVpsSession? = null

    /** The page behind [session], so closing can mark it closed. */
    private var sessionPage: SessionPage? = null

    /** Counts the session pages opened so far. */
    @Volatile
    private var generation = 0

    /** Whether the current session has been seen signed in. */
    @Volatile
    private var signedInFlag = false

    /* One job at a time. AlphaVPS is a single page, not a pool, so two jobs using it
     * at once would fight over the same page instead of going faster. */
    private val lock = ReentrantLock()

    /**
     * Holds the lock for the whole job, including any sign-in wait of up to SIGN_IN_MS, so other
     * callers block until this job ends.
     */
    override fun <T> use(what: String, show: Boolean, block: (AlphaVpsSession) -> T): T {
        lock.lock()
        try {
            busy = what
            try {
                var attempts = 0
                while (true) {
                    val s = openSession()
                    if (show) shown = true

                    /*
                     * The window is where sign-in happens, so a job cannot go on until the
                     * person has gone through it. The window comes to the front and we wait
                     * for them to get there.
                     */
                    if (!signedInFlag) {
                        // Sign-in forces the window up even when the caller asked to keep it
                        // hidden.
                        shown = true
                        val ok = s.awaitSignedIn({
                            ask = it
                            if (it != null) shown = true
                        }, SIGN_IN_MS)
                        // A timeout and a closed window both land here. The session's alive state
                        // tells them apart for the message.
                        if (!ok) {
                            throw HostFailure(
                                0,
                                if (s.alive) "You did not sign in to AlphaVPS in time."
                                else "The AlphaVPS window was closed."
                            )
                        }
                        signedInFlag = true
                    }
                    try {
                        val r = block(s)
                        // A hand-over set inside the block stays on screen after the job returns.
                        // Otherwise the question is cleared.
                        ask = handoverWords
                        return r
                    } catch (e: AvNeedsPerson) {
                        /* The page needs the person again: send them back round, a few times at most. */
                        if (++attempts > 6) throw HostFailure(0, e.words)
                        // Cleared before waiting, so if the wait fails the next job asks for
                        // sign-in again.
                        signedInFlag = false
                        ask = e.words
                        shown = true
                        val back = s.awaitSignedIn({ ask = it ?: e.words }, SIGN_IN_MS)
                        if (!back) {
                            throw HostFailure(
                                0,
                                if (s.alive) "AlphaVPS did not let you through in time."
                                else "The AlphaVPS window was closed."
                            )
                        }
                        // and run the whole thing again, now they are back in
                        signedInFlag = true
                    }
                }
            } finally {
                busy = null

                /*
                 * The session must not carry a stale question into the next job, but an
                 * unfinished hand-over keeps the window up until the person acts.
                 */
                shown = handoverWords != null
                if (handoverWords == null) ask = null
            }
        } finally {
            lock.unlock()
        }
    }

    private fun openSession(): AlphaVpsSession {
        // A live session is reused. A dead one is replaced by a fresh window.
        session?.let { if (it.alive) return it }
        val v = c.p.alphaVpsWindows.open("https://alphavps.com/clients/clientarea.php")
            ?: throw HostFailure(0, "This device cannot open AlphaVPS's website inside the app.")
        val script = AlphaVpsHub::class.java.getResourceAsStream("/alphavps.js")
            ?.use { it.readBytes().decodeToString() } ?: ""
        val page = SessionPage(v)
        generation++
        view = v
        return AlphaVpsSession(page, script) { c.p.sleep(it) }.also {
            session = it
            sessionPage = page
        }
    }

    /**
     * Sets the visible state directly, without opening or touching a session.
     */
    internal fun showForPreview(v: AlphaVpsView, ask: String?, busy: String?) {
        view = v
        this.ask = ask
        this.busy = busy
        shown = true
    }

    override fun handover(words: String?) {
        handoverWords = words
        // A null hand-over hides the window and clears the question.
        shown = words != null
        ask = words
    }

    /** Cancel means stop, not "continue in the dark". */
    fun cancel() {
        shown = false
        ask = null
        handoverWords = null
        closeWindow()
    }

    override fun close() {
        // Unlike cancel, this also clears busy.
        shown = false; ask = null; handoverWords = null; busy = null
        closeWindow()
    }

    private fun closeWindow() {
        // The page is marked closed before the view is closed. A failing close is ignored so the
        // state below is always reset.
        sessionPage?.closed = true
        runCatching { view?.close() }
        view = null
        session = null
        sessionPage = null
        // A new window must pass sign-in again before a job runs.
        signedInFlag = false
    }

    /** List the account's services. */
    override fun loadRemote() {
        // A call while a load is running is ignored.
        if (remoteBusy) return
        remoteBusy = true
        remoteError = null
        c.scope.launch {
            try {
                val l = withContext(c.p.io) { provider.servers() }
                // The list and map are replaced only on success. A failure keeps the previous
                // ones.
                remoteList = l
                remote.clear()
                l.forEach { remote[it.id] = it }
            } catch (e: HostFailure) {
                // A blank failure message falls back to the general one.
                remoteError = e.message?.takeIf { it.isNotBlank() } ?: "The servers could not be listed."
            } catch (e: Exception) {
                remoteError = "The servers could not be listed."
            } finally { remoteBusy = false }
        }
    }

    /** Refresh one linked service without reloading the whole account. */
    override fun loadOne(s: Server) {
        // A server with no saved service id is not refreshed.
        val id = s.provider.serviceName ?: return
        av.watch(id)
        c.scope.launch {
            try {
                // This fetches the whole account and keeps one entry. A missing service leaves the
                // map unchanged, and errors are dropped.
                val r = withContext(c.p.io) { provider.servers() }.find { it.id == id } ?: return@launch
                remote[id] = r
            } catch (e: Exception) {}
        }
    }

    /** Prefer the service id link, then an exact host when the id is not saved yet. */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.ALPHAVPS && it.provider.serviceName == r.id }
            ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    /** Builds the provider panel link for a server from the account and watches its service. */
    override fun providerOf(r: RemoteServer): Provider? {
        av.watch(r.id)
        return Provider(ProviderType.ALPHAVPS, "alphavps", r.id, AlphaVps.serviceUrl(r.id))
    }

    companion object {
        const val ID = "alphavps"

        /** How long a person gets to sign in. */
        const val SIGN_IN_MS = 20 * 60_000L

    }
}
