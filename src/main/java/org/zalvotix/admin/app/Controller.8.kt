/*
 * Keeps the admin app's list of servers and per-server state maps keyed by server id, and saves
 * the whole library to platform storage after each edit. Most edits find a server by id, swap in a
 * modified copy so Compose observers see the change, then call save(). upsert also runs a check on
 * the saved server. remove must clear every map and hub keyed by the id, so nothing about a
 * deleted server lingers. Notices are either timed or left up until dismissed.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.WebAddress

class Controller(
    // Everything that touches the OS goes through here: storage, the SSH
    // config and the UI dispatcher.
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    companion object {
        /** True when [body] parses as a JSON object carrying one of ZalvoTix's own keys. */
        fun looksLikeZalvoTix(body: String): Boolean =
            try {
                // parseToJsonElement throws on malformed text and jsonObject throws when the top
                // level is an array or primitive; both land in the catch, so "[1]" gives false.
                val o = Json.parseToJsonElement(body).jsonObject
                o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
            } catch (e: Exception) {
                false
            }
    }

    /**
     * Snapshot state list: edits assign by index or add/remove so the UI recomposes, and order
     * follows insertion.
     */
    val servers = mutableStateListOf<Server>()

    /**
     * Like the other state maps below, keyed by server id and cleared in remove.
     */
    private val reach = mutableStateMapOf<String, Reach>()

    private var noticeJob: Job? = null

    private val selfHeal = SelfHealHub(this)

    private val setup = ServerSetup(this)

    private val status = mutableStateMapOf<String, ServerStatus>()

    private val sshMode = mutableStateMapOf<String, SshMode>()

    private val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()

    private val sshNote = mutableStateMapOf<String, String>()

    /**
     * Plain maps, not observed by the UI, but still keyed by server id and cleared in remove.
     */
    private val gates = HashMap<String, PollGate>()

    private val snaps = HashMap<String, Snap>()

    private val lastFull = HashMap<String, Long>()

    private val deviceKeys = DeviceKeyHub(this)

    /**
     * Created on first access, so the hub is not built until something uses it.
     */
    val backupNet: BackupNetworkHub by lazy { BackupNetworkHub(this) }

    val sshVpn: SshVpnHub by lazy { SshVpnHub(this) }

    val rangeClash: RangeClashHub by lazy { RangeClashHub(this) }

    fun save() {
        // Encodes the entire library on every call, not just the changed server.
        platform.storage.save(appJson.encodeToString(Library.serializer(), library))
    }

    /**
     * Show a notice. Errors stay up and are also filed with the notices hub;
     * anything else clears itself after a while.
     */
    fun say(text: String, error: Boolean = false) {
        notice = Notice(text, error)
        // Cancels the previous timer so an older notice's countdown can't clear this one; errors
        // start no new timer and stay until dismissed or replaced.
        noticeJob?.cancel()
        if (error) {
            // A failure while filing with the notices hub is swallowed so showing the notice still
            // succeeds.
            runCatching {
                notices.tell("Something didn't work", text, false)
            }
        } else {
            noticeJob = scope.launch {
                delay(4_000)
                // Clears only if the same text is still showing, so a newer notice survives this
                // timer.
                if (notice?.text == text) notice = null
            }
        }
    }

    fun dismissNotice() {
        noticeJob?.cancel()
        notice = null
    }

    /** [s] without an SSH alias that the local config no longer defines. */
    fun sshReady(s: Server): Server =
        Commands.withoutDeadAlias(
            s,
            runCatching {
                // A missing main config is parsed as empty text; a parse failure passes null on
                // instead of throwing.
                SshConfig.parse(platform.sshConfig.main() ?: "", platform.sshConfig::read)
            }.getOrNull(),
        )

    fun loadHosts() {
        // Any parse failure leaves the host list empty rather than stale.
        hosts = try {
            SshConfig.parse(platform.sshConfig.main() ?: "", platform.sshConfig::read)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Record that [step] was made from this device, once. */
    fun markMade(serverId: String, step: String) {
        val i = servers.indexOfFirst { it.id == serverId }
        // The membership check makes repeat calls no-ops: nothing is copied or saved for an
        // unknown id or an already recorded step.
        if (i >= 0 && step !in servers[i].madeHere) {
            servers[i] = servers[i].copy(madeHere = servers[i].madeHere + step)
            save()
        }
    }

    fun upsert(s: Server) {
        val i = servers.indexOfFirst { it.id == s.id }
        val added = i < 0
        if (i >= 0) {
            servers[i] = s
        } else {
            servers.add(s)
            // Only a newly added server becomes the selection and the remembered last server.
            selected = s.id
            settings = settings.copy(lastServer = s.id)
        }
        save()
        checkOne(s)
    }

    suspend fun setLogin(id: String, user: String, port: Int) {
        // Mutates snapshot state, so the work is moved onto the UI dispatcher for suspend callers.
        withContext(platform.uiDispatcher) {
            val i = servers.indexOfFirst { it.id == id }
            if (i >= 0) {
                servers[i] = servers[i].copy(connectAs = user, sshPort = port)
                save()
            }
        }
    }

    fun saveNotes(id: String, text: String) {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return
        // Trimmed first, then capped, e.g. 500 characters after trimming keeps the first 400.
        servers[i] = servers[i].copy(notes = text.trim().take(400))
        save()
        say("Notes saved")
    }

    /** Saves the non-blank links; fails without saving if any address can't be normalised. */
    fun saveLinks(id: String, links: List<PanelLink>): Boolean {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return false
        val kept = links.filter { it.url.isNotBlank() }
        // The return inside the inline map leaves saveLinks itself, so one address that fails
        // normalisation aborts before anything is stored; blank URLs were already dropped
        // silently.
        val norm = kept.map { l ->
            WebAddress.normalise(l.url)?.let { l.copy(label = l.label.trim(), url = it) } ?: return false
        }
        servers[i] = servers[i].copy(links = norm)
        save()
        say("Links saved")
        return true
    }

    /** Whether this server carries its own SSH route details. */
    internal fun ownsRoute(s: Server): Boolean =
        s.sshAlias != null || s.keyPath != null || s.paired != null || s.sshNames.isNotEmpty()

    fun remove(s: Server) {
        // A throw from forgetFile counts as false; the server is still removed, with a sticky
        // error.
        if (!runCatching { sshNames.forgetFile(s) }.getOrDefault(false)) {
            say(
                "${s.name} was removed, but its SSH names file in ~/.ssh/config.d (lp-${s.id}.conf) was left because a copy couldn't be kept first.",
                true,
            )
        }
        servers.removeAll { it.id == s.id }
        reach.remove(s.id)
        dropPanels(s.id)
        status.remove(s.id)
        cpuHistory.remove(s.id)
        sshMode.remove(s.id)
        sshNote.remove(s.id)
        gates.remove(s.id)
        snaps.remove(s.id)
        lastFull.remove(s.id)
        health.forget(s.id)
        selfHeal.forget(s.id)
        security.forget(s.id)
        caps.forget(s.id)
        backupServers.forget(s.id)
        deviceKeys.forget(s.id)
        storageBoxes.forget(s.id)
        weekly.forget(s.id)
        backupKeys.forget(s.id)
        if (opened == s.id) opened = null
        if (selected == s.id) selected = null
        // Stops lastServer pointing at a server that no longer exists.
        if (settings.lastServer == s.id) {
            settings = settings.copy(lastServer = null)
        }
        setup.forget(s)
        // Only recent entries are dropped here; other references that hasTraces looks for can
        // remain.
        forgetTraces(s.id)
        save()
    }

    fun forgetTraces(id: String) {
        editSettings { st -> st.copy(recent = st.recent.filterNot { it.id == id }) }
    }

    /** Whether the settings still refer to server [id] anywhere. */
    fun hasTraces(id: String): Boolean {
        val st = settings
        return st.recent.any { it.id == id } ||
            st.enrolled.any { id in it.servers } ||
            st.keys.any { k -> k.places.any { it.startsWith("server:$id:") } } ||
            id in st.vaultForgetPending ||
            st.pendingCleanups.any { it.server.id == id }
    }
}
