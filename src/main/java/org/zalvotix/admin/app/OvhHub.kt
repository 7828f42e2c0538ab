package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.app.rescueOff as rescueOffAndRestart
import org.zalvotix.admin.app.rescueOn as rescueOnAndRestart
import org.zalvotix.admin.ovh.OvhBill
import org.zalvotix.admin.ovh.OvhSignInFlow
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.OvhProvider
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.ServerKind
import org.zalvotix.admin.web.PasteJs
import org.zalvotix.admin.web.WebFiller

/**
 * The OVHcloud side of the app: the keys and where they are kept,
 * connecting, the bills, linking the servers set up here with the ones
 * the OVH account rents, unlinking them, importing them, and the actions
 * OVH can take on a linked server.
 */
class OvhHub(
    internal val c: Controller,
) : HostHub {
    // ─── own state ─────────────────────────────────────────────
    var message by mutableStateOf("")
    var info by mutableStateOf<CredentialInfo?>(null)
    var bills by mutableStateOf<List<OvhBill>>(emptyList())
    var waiting by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /** The OVH page where the admin approves the consumer key asked for. */
    var validationUrl: String? = null
        private set
    var pollMs = 3_000L
    /**
     * 1_800_000 ms is 30 minutes of polling for approval.
     */
    var waitMs = 1_800_000L
    private var pollJob: Job? = null
    private var checked = false

    /** The consumer key asked for and awaiting approval, and the one it replaced. */
    private var pendingCk: String? = null
    private var priorCk = ""

    /** Set when the last check got no usable answer from OVH. */
    private var noAnswer by mutableStateOf(false)
    var lastCheck = 0L
    var relinking by mutableStateOf(false)
    var relinkingFor by mutableStateOf("size")

    /** Whether this account may reach dedicated servers, as learned from the last listing. */
    var dedicatedAccess: DedicatedAccess by mutableStateOf(DedicatedAccess.UNKNOWN)
        private set

    val sizes by lazy { ResizeHub(c, this) }

    // ─── HostHub reading out ───────────────────────────────────
    override val id = "ovh"
    override val remote: SnapshotStateMap<String, RemoteServer> = mutableStateMapOf()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)
    val acting: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** When the key was last filed as the shared one; -1 when never. */
    private var filedAt = -1L

    // ─── context ──────────────────────────────────────────────
    private val ovhProvider by lazy {
        // The provider gets a client only while the key may still work: connected, still being
        // checked, or OVH not answering. An expired or missing key gives it null.
        OvhProvider(c.p) { if (connected || state == OvhState.CHECKING || state == OvhState.UNREACHABLE) api() else null }
    }

    var connectedAs: String? by mutableStateOf(null)

    // ─── signing in through the browser ────────────────────────
    var signIn: OvhSignInFlow? by mutableStateOf(null)
        private set
    var signInSession: TerminalSession? by mutableStateOf(null)
        private set
    var signInFiller: WebFiller? by mutableStateOf(null)
        private set
    var signedIn: Boolean by mutableStateOf(false)

    /** The name given to the key asked for at sign-in, made once and then reused. */
    private var madeName: String? = null

    val account: ProviderAccount? get() =
        c.accounts.firstOrNull { it.type == ProviderType.OVH }
    fun keys(): OvhKeys? = account?.let { c.keysOf(it) }

    val state: OvhState
        get() {
            c.secretsRev // read so that a change in the secrets is seen
            if (!c.companyKeys.ready) return OvhState.KEEPER_LOCKED
            if (account == null) {
                // With no account here: NEED_APP only when no shared key is kept anywhere;
                // CHECKING when the company keys hold one, which syncShared can turn into an
                // account; otherwise the key is kept in a place this device cannot read.
                return if (nothingKeptAnywhere()) OvhState.NEED_APP
                else if (sharedKeyHere()) OvhState.CHECKING else OvhState.KEY_ELSEWHERE
            }
            val k = keys()
            // The keeper is open but the keys have not been read back, and the keeper does not
            // report them absent, so they are treated as still being loaded rather than missing.
            if (k == null && account != null && c.secrets.status == SecretsStatus.AVAILABLE &&
                !c.secrets.isAbsent(SecretKind.COMPANY_KEY, account!!.secretKey)) return OvhState.CHECKING
            if (k == null && account != null && c.secrets.status == SecretsStatus.LOCKED) return OvhState.KEEPER_LOCKED
            if (k != null && k.ak.isNotBlank() && k.secret.isNotBlank()) {
                if (waiting) return OvhState.WAITING
                if (k.ck.isBlank()) return OvhState.READY
                // With keys but no credential info yet, the state tells three cases apart: checked
                // set means OVH answered and refused the key (EXPIRED), noAnswer means the last
                // check never got an answer (UNREACHABLE), and neither means no check has finished
                // yet (CHECKING).
                val i = info ?: return if (checked) OvhState.EXPIRED else if (noAnswer) OvhState.UNREACHABLE else OvhState.CHECKING
                return if (i.validated) OvhState.CONNECTED else OvhState.EXPIRED
            }
            return OvhState.NEED_APP
        }

    override val connected get() = state == OvhState.CONNECTED
    val linkNeeded get() = state == OvhState.EXPIRED || state == OvhState.NEED_APP || state == OvhState.READY
    val keyElsewhere get() = state == OvhState.KEY_ELSEWHERE

    /**
     * Whether no shared OVH key is kept: asked of the company keys when no
     * secrets keeper is installed, of the keeper when it is available.
     */
    private fun nothingKeptAnywhere(): Boolean = when (c.secrets.status) {
        SecretsStatus.NOT_INSTALLED -> c.companyKeys.get("ovh:shared") == null
        // While a join is settling this answers false, so the state does not fall back to NEED_APP
        // before the joined keys arrive.
        SecretsStatus.AVAILABLE -> !c.anyJoinSettling() && c.secrets.isAbsent(SecretKind.COMPANY_KEY, "ovh:shared")
        else -> false
    }

    /** Whether the company keys hold the shared OVH key. */
    private fun sharedKeyHere(): Boolean = c.companyKeys.get("ovh:shared") != null

    /**
     * Keeps the account and the shared key in step: with no OVH account here,
     * one is rebuilt from the shared key; with an account of its own, its key
     * is filed as the shared one, at most once every [FILE_EVERY_MS].
     */
    fun syncShared() {
        if (c.secrets.status != SecretsStatus.AVAILABLE) return
        val a = account
        if (a == null) {
            // An unreadable or undecodable shared key is treated the same as no shared key.
            val k = runCatching { c.companyKeys.get("ovh:shared")?.let { appJson.decodeFromString(OvhKeys.serializer(), it) } }.getOrNull() ?: return
            if (k.ak.isBlank() || k.secret.isBlank()) return
            val endpoint = k.endpoint.ifBlank { "eu" }
            c.accounts.add(ProviderAccount("shared", "OVH", ProviderType.OVH, endpoint))
            // Bumping secretsRev makes the state getter, which reads it, work the state out again.
            c.secretsRev++
            c.save()
            // Clearing info and checked makes the rebuilt account show as CHECKING until a fresh
            // check answers.
            info = null; checked = false
            c.p.log("ovh: found the key kept for this person; account rebuilt on this device")
        } else if (a.id != "shared") {
            val stamp = c.p.now()
            // Filing is throttled to once every FILE_EVERY_MS; a filedAt of -1 always lets the
            // first try through. For example, with FILE_EVERY_MS at 600_000, a try at 1_000_000
            // blocks further tries until 1_600_000.
            if (filedAt >= 0 && stamp - filedAt < FILE_EVERY_MS) return
            val k = keys() ?: return
            if (k.ak.isBlank() || k.secret.isBlank()) return
            filedAt = stamp
            // The account's endpoint is written into the shared keys so that a device rebuilding
            // the account from them gets the right region; a blank endpoint is read back as "eu".
            if (c.companyKeys.saveShared("ovh:shared", appJson.encodeToString(OvhKeys.serializer(), k.copy(endpoint = a.endpoint)))) c.secretsRev++
            else filedAt = stamp - FILE_EVERY_MS + 60_000 // not filed: try again in a minute
        }
    }

    fun api(): OvhApi? {
        val a = account ?: return null
        val k = c.keysOf(a) ?: return null
        if (k.ck.isBlank()) return null
        return OvhApi(c.p.crypto, c.p.http, a.endpoint, k, c.p.now)
    }

    override val provider: HostingProvider get() = ovhProvider

    // ─── dedicated control ────────────────────────────────────

    /** Whether OVH lists this server as a dedicated one. */
    fun isDedicated(s: Server): Boolean = s.provider.serviceName?.let { remote[it]?.kind } == ServerKind.DEDICATED

    override fun allowWiderRights() = allowDedicated()

    /** Sends the admin back to the connect screen to grant the rights dedicated servers need. */
    fun allowDedicated() {
        relinking = true; relinkingFor = "dedicated"; message = ""; c.go(Screen.ConnectOvh)
    }

    // ─── actions ──────────────────────────────────────────────
    fun needKeeper(): Boolean {
        c.secretsRev // read so that a change in the secrets is seen
        if (!c.companyKeys.ready) {
            message = LibreVaultNeeded.line(c.secrets.status); return false
        }
        return true
    }

    fun saveApp(ak: String, secret: String, endpoint: String): Boolean {
        if (!needKeeper()) return false
        val a = ak.trim()
        val s = secret.trim()
        // A code shorter than 8 characters after trimming is taken as not pasted in full.
        if (a.length < 8 || s.length < 8) {
            message = "Paste the application key and the application secret from OVH."; return false
        }
        val acct = account ?: ProviderAccount("shared", "OVH", ProviderType.OVH, endpoint)
        // Saved with an empty consumer key, which puts the state at READY.
        c.saveAccount(acct.copy(endpoint = endpoint), OvhKeys(a, s, ""))
        info = null; checked = false; message = ""
        return true
    }

    /**
     * Moves the account to another region and clears the consumer key, so
     * that it has to be connected again.
     */
    fun setRegion(endpoint: String): Boolean {
        val a = account ?: return false
        if (a.endpoint == endpoint) return false
        if (!needKeeper()) return false
        val k = c.keysOf(a) ?: return false
        pollJob?.cancel()
        waiting = false; validationUrl = null
        // The consumer key is emptied, so the state drops to READY and Connect must ask for a new
        // key for the new region; the pending poll is cancelled first so it cannot finish on the
        // old region.
        c.saveAccount(a.copy(endpoint = endpoint), k.copy(ck = ""))
        info = null; checked = false; message = ""
        return true
    }

    /** Connects with the three codes pasted from OVH, checking them with OVH at once. */
    fun connectWithCodes(ak: String, secret: String, ck: String, endpoint: String): Boolean {
        if (!needKeeper()) return false
        val a = OvhCodes.clean(ak)
        val s = OvhCodes.clean(secret)
        val k = OvhCodes.clean(ck)
        if (!OvhCodes.bothOk(a, s) || !OvhCodes.consumerOk(k)) {
            message = "Paste the application key, the application secret and the consumer key from OVH."
            return false
        }
        val acct = account ?: ProviderAccount("shared", "OVH", ProviderType.OVH, endpoint)
        c.saveAccount(acct.copy(endpoint = endpoint), OvhKeys(a, s, k))
        info = null; checked = false; message = ""
        connectedAs = null
        busy = true
        c.scope.launch {
            try {
                // The client is built from the pasted codes and endpoint directly, not from what
                // was just saved.
                val client = OvhApi(c.p.crypto, c.p.http, endpoint, OvhKeys(a, s, k), c.p.now)
                // The account name is asked before the credential; if it fails, connectedAs stays
                // null and finishConnect is not reached.
                val nic = withContext(c.p.io) { connectWithCodesNic(client) }
                val i = withContext(c.p.io) { connectWithCodesCredential(client) }
                connectedAs = nic
                finishConnect(i)
            } catch (e: Ovh.Failure) {
                checked = true
                // 400, 401 and 403 are read as OVH rejecting the codes; a code of 0 or less means
                // no HTTP answer came.
                message = if (e.code in listOf(400, 401, 403))
                    "OVH did not accept the three codes (${e.code}). Most often the region is wrong, or a code was cut short."
                else "OVH did not answer (${if (e.code > 0) e.code else "no answer"}). Check the region and try again."
            } catch (_: Exception) {
                checked = true
                message = "Couldn't reach OVH."
            }
            finally { busy = false }
        }
        return true
    }

    val canSignIn get() = c.p.ovhSignIn.available

    fun keyDescription(): String = OvhSignInFlow.descriptionFor(c.enroll.deviceName())

    /**
     * The name is made once and reused, so later calls give the same name even though it is built
     * from the current time.
     */
    fun keyName(): String =
        madeName ?: OvhSignInFlow.nameFor(c.enroll.deviceName(), c.p.now(), localOffset()).also { madeName = it }

    private fun localOffset(): Long =
        try { TimeZone.getDefault().getOffset(c.p.now()).toLong() } catch (_: Exception) { 0L }

    /** Opens OVH's token page in the sign-in session; the codes it yields are used to connect. */
    fun startSignIn(endpoint: String): Boolean {
        // A sign-in already open is kept rather than a second one opened.
        if (signIn != null) return true
        if (!canSignIn || !needKeeper()) return false
        val device = c.enroll.deviceName()
        val flow = OvhSignInFlow(keyName(), OvhSignInFlow.descriptionFor(device), OvhSignInFlow.rightsAsked()) { t ->
            closeSignIn()
            signedIn = true
            c.scope.launch {
                finishSignIn(t, endpoint)
            }
        }
        val session = c.p.ovhSignIn.open(Ovh.createTokenPrefilledUrl(endpoint), flow, c.settings.inspectPages) ?: return false
        signIn = flow
        signInSession = session
        signedIn = false
        message = ""
        signInFiller = c.fillerFor(session)
        return true
    }

    /** Pastes [text] into the page open in the sign-in session. */
    fun pasteIntoSignIn(text: String?): Boolean {
        if (text.isNullOrEmpty()) {
            message = "There is nothing to paste: copy it first."
            return false
        }
        // With no session open this answers false.
        return signInSession?.runForResult(PasteJs.script(text)) {} ?: false
    }

    /** Closes the sign-in session and forgets it. */
    fun closeSignIn() {
        signInSession?.close()
        signInSession = null
        signIn = null
        signInFiller = null
    }

    /** Goes back a page in the sign-in session, or closes it when there is nothing to go back to. */
    fun signInBack() {
        // back() answering anything but true, including no session at all, closes the sign-in.
        if (signInSession?.back() != true) closeSignIn()
    }

    fun connect() {
        if (!needKeeper()) return
        val a = account ?: return
        val k = c.keysOf(a) ?: return
        // Guards against asking OVH for a second consumer key while one is being asked for or
        // awaited.
        if (waiting || busy) return
        busy = true; message = ""
        c.scope.launch {
            try {
                val req = withContext(c.p.io) { connectRequest(a, k) }
                // The consumer key is saved before OVH approves it, so that api(), which needs a
                // non-blank consumer key, can poll for its status; forgetPending puts back the
                // consumer key it replaced if it is never approved.
                pendingCk = req.consumerKey; priorCk = k.ck
                c.saveAccount(a, k.copy(ck = req.consumerKey))
                validationUrl = req.validationUrl
                waiting = true
                c.openUrl(req.validationUrl, true)
                startPolling()
            } catch (e: Ovh.Failure) {
                message = if (e.code in listOf(400, 401, 403))
                    "OVH did not accept the codes (${e.code}). Most often the region is wrong; otherwise a code was cut short."
                else "OVH would not start the connection (${if (e.code > 0) e.code else "no answer"}). Check the region on step 1 and the two codes on step 3."
            } catch (_: Exception) { message = "Couldn't reach OVH." }
            finally { busy = false }
        }
    }
    fun reopenValidation() { validationUrl?.let { c.openUrl(it, true) } }
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = c.scope.launch {
            var elapsed = 0L
            // Polling stops on approval, refusal, expiry, cancellation or once elapsed passes
            // waitMs. The elapsed count grows by at least 1 ms per round, so a pollMs of 0 still
            // ends. With 3_000 and 1_800_000 that is at most 601 checks.
            while (waiting && elapsed <= waitMs) {
                // A failed check counts as no answer yet, and polling goes on.
                val p = try { withContext(c.p.io) { api()?.currentCredential() } } catch (_: Exception) { null }
                if (p != null && p.status == "validated") { finishConnect(p); return@launch }
                if (p != null && (p.status == "refused" || p.status == "expired")) {
                    waiting = false; forgetPending()
                    message = if (p.status == "refused") "OVH says the request was refused. Press Connect to try again."
                    else "The request ran out of time. Press Connect to try again."
                    return@launch
                }
                delay(pollMs); elapsed += maxOf(pollMs, 1L)
            }
            // waiting still true here means time ran out rather than the wait being cancelled.
            if (waiting) { waiting = false; forgetPending(); message = "Nothing was approved in time. Press Connect to try again." }
        }
    }
    private suspend fun finishConnect(i: CredentialInfo) {
        info = i; checked = true; noAnswer = false; lastCheck = c.p.now()
        waiting = false; validationUrl = null; pendingCk = null
        relinking = false; relinkingFor = "size"
        c.say("OVH is connected.")
        loadBills()
        loadRemote()
    }
    fun cancelConnect() { pollJob?.cancel(); waiting = false; forgetPending() }
    /** Forgets a consumer key that was asked for but never validated. */
    private fun forgetPending() {
        validationUrl = null
        val pending = pendingCk; pendingCk = null
        val a = account ?: return
        val k = c.keysOf(a) ?: return
        // A pending consumer key gives way to the one it replaced. Otherwise only a consumer key
        // with no credential info is emptied, so a key already checked with OVH is kept.
        if (pending != null && k.ck == pending) c.saveAccount(a, k.copy(ck = priorCk))
        else if (k.ck.isNotBlank() && info == null) c.saveAccount(a, k.copy(ck = ""))
    }
    fun refresh(force: Boolean = false) {
        if (busy || waiting || state == OvhState.NO_KEEPER || state == OvhState.KEEPER_LOCKED) return
        // Skips the check when the key was found valid within the last 60_000 ms; force narrows
        // that window to 0 ms. A negative gap, as when the clock went back, is outside the range
        // and always checks.
        if (info?.validated == true && c.p.now() - lastCheck in 0..(if (force) 0L else 60_000L)) return
        val client = api() ?: return
        busy = true
        c.scope.launch {
            try {
                val i = withContext(c.p.io) { client.currentCredential() }
                info = i; checked = true; noAnswer = false; lastCheck = c.p.now()
                c.p.log("ovh check: validated=${i.validated}")
                if (i.validated) {
                    loadBills()
                    // Servers are listed again only when none are known yet.
                    if (remote.isEmpty()) loadRemote()
                }
            }
            catch (e: Ovh.Failure) {
                c.p.log("ovh check: OVH answered ${e.code}")
                // A 401 or 403 means OVH no longer accepts the key, so the state becomes EXPIRED;
                // any other code only marks OVH as not answering.
                if (e.code == 401 || e.code == 403) { info = null; checked = true; noAnswer = false } else noAnswer = true
            }
            catch (e: Exception) {
                c.p.log("ovh check: no answer (${e::class.simpleName})")
                noAnswer = true
            }
            finally { busy = false }
        }
    }
    suspend fun refreshBills() = loadBills()
    private suspend fun loadBills() {
        // Any failure, or no usable client, leaves the bills empty.
        bills = try { withContext(c.p.io) { api()?.bills() ?: emptyList() } } catch (_: Exception) { emptyList() }
    }
    /**
     * Asks OVH to forget the consumer key, then forgets it here whatever OVH
     * answered. A 401 or 403 counts as confirmed; any other failure is said
     * as not confirmed.
     */
    fun disconnect() {
        if (!needKeeper()) return
        val a = account ?: return
        val k = c.keysOf(a) ?: return
        pollJob?.cancel(); waiting = false
        busy = true
        c.scope.launch {
            var acknowledged = true
            try { withContext(c.p.io) { api()?.deleteCredential() } }
            catch (e: Ovh.Failure) { if (e.code != 401 && e.code != 403) acknowledged = false }
            catch (_: Exception) { acknowledged = false }
            // Emptied whatever OVH answered.
            c.saveAccount(a, k.copy(ck = ""))
            info = null; checked = false; bills = emptyList()
            remote.clear(); remoteList = emptyList()
            busy = false
            if (acknowledged) c.say("Disconnected. OVH no longer accepts ${Brand.name}'s key.")
            else c.say(
                "Removed from ${Brand.name}, but OVH did not confirm. Delete the key in your OVH account's API keys list to be sure.",
                true)
        }
    }

    // ─── linking ──────────────────────────────────────────────
    override fun loadRemote() {
        if (remoteBusy) return
        remoteBusy = true; remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { remoteServers() }
                // Read after listServers, since the listing is what sets these two flags.
                dedicatedAccess = if (ovhProvider.dedicatedNeedsRights) DedicatedAccess.NEEDS_RIGHTS
                    else if (ovhProvider.dedicatedSeen) DedicatedAccess.ALLOWED else DedicatedAccess.UNKNOWN
                remoteList = list
                // Cleared and refilled, so servers OVH no longer lists are dropped.
                remote.clear()
                list.forEach { remote[it.id] = it }
                autoLink(list)
            } catch (e: Ovh.Failure) {
                remoteError = "OVH would not list the servers (${if (e.code > 0) e.code else "no answer"})."
            } catch (_: Exception) { remoteError = "Couldn't reach OVH." }
            finally { remoteBusy = false }
        }
    }
    override fun providerOf(r: RemoteServer): Provider? {
        val a = account ?: return null
        return Provider(ProviderType.OVH, a.id, r.id)
    }
    /**
     * Matches by OVH service name first, then by IP address.
     */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.OVH && it.provider.serviceName == r.id }
            ?: r.ip?.takeIf { it.isNotBlank() }?.let { ip -> c.servers.firstOrNull { it.host == ip } }

    private fun autoLink(list: List<RemoteServer>) {
        val a = account ?: return
        var n = 0
        for (r in list) {
            val ip = r.ip?.takeIf { it.isNotBlank() } ?: continue
            // Candidates have the listed server's IP, are not marked unlinked by the admin, and
            // are not already linked to an OVH service.
            val i = c.servers.indexOfFirst { it.id !in c.settings.hostingUnlinked && it.host == ip && (it.provider.serviceName.isNullOrBlank() || it.provider.type != ProviderType.OVH) }
            if (i >= 0) {
                // An OVH service already linked to some server is not linked to a second one.
                if (c.servers.any { it.provider.type == ProviderType.OVH && it.provider.serviceName == r.id }) continue
                c.servers[i] = c.servers[i].copy(provider = Provider(ProviderType.OVH, a.id, r.id))
                n++
            }
        }
        // Saved and refreshed only when at least one server was linked.
        if (n > 0) { c.save(); c.refresh() }
    }
    fun linkThis(s: Server) {
        if (!connected) { c.go(Screen.ConnectOvh); return }
        // Matching here goes by IP address only.
        val r = remoteList.firstOrNull { !it.ip.isNullOrBlank() && it.ip == s.host }
        if (r != null) {
            // Taken off the unlinked list first, or autoLink would skip it.
            if (s.id in c.settings.hostingUnlinked) c.updateSettings(c.settings.copy(hostingUnlinked = c.settings.hostingUnlinked - s.id))
            autoLink(listOf(r))
            c.say("${s.name} is linked to OVHcloud.")
        } else if (remoteList.isEmpty()) {
            c.say("Looking for ${s.name} in your OVH account…")
            loadRemote()
        } else c.say("${s.name} is not in the OVH account you connected (${connectedAs ?: "OVH"}). Connect the account that rents it.")
    }

    /**
     * Removes the link between this server and OVH and remembers it as
     * unlinked, so that [autoLink] does not link it again.
     */
    fun unlink(s: Server) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        c.servers[i] = c.servers[i].copy(provider = Provider())
        c.updateSettings(c.settings.copy(
            hostingUnlinked = (c.settings.hostingUnlinked + s.id).distinct()))
        c.save()
        c.refresh()
        c.say("${s.name} is no longer linked to OVHcloud.")
    }

    fun importRemote(chosen: List<RemoteServer>): Pair<Int, Int> {
        val a = account ?: return 0 to 0
        var added = 0
        var linkedN = 0
        for (r in chosen) {
            val existing = linked(r)
            val prov = Provider(ProviderType.OVH, a.id, r.id)
            if (existing != null) {
                val i = c.servers.indexOfFirst { it.id == existing.id }
                c.servers[i] = existing.copy(provider = prov)
                linkedN++
            } else {
                // The OVH service id stands in for a blank name; a server without an IP gets an
                // empty host.
                c.servers.add(Server(id = newId(), name = r.name.ifBlank { r.id }, host = r.ip ?: "", provider = prov))
                added++
            }
        }
        c.save()
        c.refresh()
        return added to linkedN
    }

    // ─── the machines ───────────────────────────────────────────
    fun isOvh(s: Server) = s.provider.type == ProviderType.OVH && !s.provider.serviceName.isNullOrBlank()
    /**
     * Actions stay open while the key is being checked or OVH is not answering, matching when the
     * provider gets a client.
     */
    fun canAct(s: Server) = isOvh(s) && (connected || state == OvhState.CHECKING || state == OvhState.UNREACHABLE)
    override fun loadOne(s: Server) {
        val name = s.provider.serviceName ?: return
        if (api() == null) return
        c.scope.launch {
            try {
                // A null answer leaves the stored entry as it was; failures are ignored.
                val server = withContext(c.p.io) { loadOneRemote(name) } ?: return@launch
                remote[name] = server
            } catch (_: Exception) {}
        }
    }

    class Said(message: String) : Exception(message)

    /** Runs [call] for a server unless an action is already running on it, showing [words] meanwhile. */
    private fun act(s: Server, words: String, done: String, call: suspend () -> Unit) {
        /**
         * One action at a time per server; acting holds the words shown while it runs.
         */
        if (acting[s.id] != null) return
        s.provider.serviceName ?: return
        acting[s.id] = words
        c.expectOffline(s.id)
        c.scope.launch { act(call, done, s) }
    }
    fun restart(s: Server) = act(s, "Asking OVH to restart ${s.name}", "OVH is restarting ${s.name}.") { withContext(c.p.io) { ovhProvider.restart(s.provider.serviceName!!) } }
    fun rescueOn(s: Server) = act(s, "Asking OVH for rescue mode", "OVH is starting ${s.name} in rescue mode. It emails you a temporary root password.") { withContext(c.p.io) { rescueOnAndRestart(s) } }
    fun rescueOff(s: Server) = act(s, "Switching rescue mode off", "Rescue mode is off. OVH is restarting ${s.name} into its own system.") { withContext(c.p.io) { rescueOffAndRestart(s) } }

    /** Dedicated servers cannot be turned on or off through OVH from here. */
    fun canPower(s: Server) = !isDedicated(s)
    private fun noPower(s: Server) = c.say("OVH cannot switch a dedicated server off or on from here. Restart ${s.name} instead, or use the OVH panel.", true)
    fun powerOn(s: Server) {
        // noPower answers Unit, so this returns without acting.
        if (!canPower(s)) return noPower(s)
        act(s, "Asking OVH to turn ${s.name} on", "OVH is turning ${s.name} on.") { withContext(c.p.io) { ovhProvider.powerOn(s.provider.serviceName!!) } }
    }
    fun powerOff(s: Server) {
        if (!canPower(s)) return noPower(s)
        act(s, "Asking OVH to turn ${s.name} off", "OVH is turning ${s.name} off. You can turn it back on here.") { withContext(c.p.io) { ovhProvider.powerOff(s.provider.serviceName!!) } }
    }

    private companion object {
        /** How long after filing the shared key it is filed again. */
        const val FILE_EVERY_MS = 600_000L
    }
}
