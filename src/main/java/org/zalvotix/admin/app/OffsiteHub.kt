package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * Where a ZalvoTix server's backups go off site, as plain choices.
 *
 * A LibreBackup is its own little server that keeps the data. It can be one that's
 * already in the app, a new one rented and set up by the app, or one put on a server
 * or computer the person already has, which the app walks them through.
 * "ZalvoTix connect" is paid hosted space; it's shown but can't be chosen.
 */
class OffsiteHub(private val c: Controller) {

    /** Something is in progress. */
    var working by mutableStateOf(false)
    /** The last result or problem. */
    var message by mutableStateOf("")
    /** The current pick, empty for none. */
    var picked by mutableStateOf("")
    /** The address the person typed when there's nothing to connect to automatically. */
    var address by mutableStateOf("")
    /** The choice in the Advanced disclosure, null when it's shut. */
    var open by mutableStateOf<String?>(null)

    /** Cheap host/IP check before anything shells out. */
    private val ADDRESS = Regex("""[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?""")

    /** The LibreBackups already saved: a backup host with SSH here, other than [lp]. */
    fun mine(lp: Server): List<Server> =
        c.backupServers.backupServers().filter { it.id != lp.id && c.hasSsh(it) }

    /** Hosting companies the app can fully set a new server up with. */
    fun hosts(): List<ProviderInfo> =
        ProviderCatalogue.all.filter {
            // Only hosts the app can order and fully configure count. The generic "any-vps" entry
            // is left out even when it passes every other check.
            it.jobs.contains(ProviderJob.SERVERS) && it.id != "any-vps" &&
                it.built && it.serversAutomation == "full"
        }

    /**
     * One entry per OffsiteKind, in a fixed order. MAKE_NEW is enabled only when this device can
     * run SSH, the SSH client can drive it and at least one host qualifies. LP_CONNECT is always
     * disabled.
     */
    fun options(lp: Server): List<OffsiteOption> {
        val known = mine(lp)
        val canOrder = c.p.device.canRunSsh && c.ssh.canDrive &&
            hosts().isNotEmpty()
        // The USE_MINE note depends on how many LibreBackups are saved: with none it asks for an
        // address, with one it names it, with more it gives the count.
        return listOf(
            OffsiteOption(OffsiteKind.USE_MINE, true,
                if (known.isEmpty()) "Enter its address; the app shows the steps."
                else if (known.size == 1) "${known.first().name} is a LibreBackup in this app."
                else "${known.size} LibreBackups are in this app."),
            OffsiteOption(OffsiteKind.MAKE_NEW, canOrder,
                if (canOrder) "Rent a small server; the app sets it up."
                else "Needs a computer with SSH and a hosting company."),
            OffsiteOption(OffsiteKind.OWN_SERVER, true,
                "On a server or computer you already have."),
            OffsiteOption(OffsiteKind.LP_CONNECT, false,
                "Space we host for you. Paid, and it supports ZalvoTix."),
            OffsiteOption(OffsiteKind.NOT_NOW, true, "It stays on the setup list."),
        )
    }

    /** The suggested choice is always to use a LibreBackup. */
    fun defaultKind(lp: Server): OffsiteKind =
        OffsiteKind.USE_MINE

    /**
     * Servers in the app that could take LibreBackup: other than [lp], reachable over SSH,
     * not already a backup server, not running ZalvoTix and not a paired member.
     */
    fun hostsForOwn(lp: Server): List<Server> =
        c.servers.filter {
            // These are compared with != true, so a null value counts as no and leaves the server
            // eligible.
            it.id != lp.id && c.hasSsh(it) && !c.backupServers.isBackupServer(it) &&
                it.runsZalvoTix != true && it.paired?.isMember != true
        }

    /** Steps to put LibreBackup on a server or computer they already have. */
    fun ownSteps(lp: Server): List<String> =
        listOf(
            "On a Linux server or computer with spare disk, run: curl -fsSL https://get.installer.example/backup | bash",
            "Add it to this app with Add a server, or note its address.",
            "Come back here and choose Use a LibreBackup. It connects to ${lp.name} by itself.",
        )

    /**
     * Connecting by hand: the steps to follow on both sides, with the typed address
     * when there is one.
     */
    fun manualSteps(lp: Server, address: String): List<String> {
        // A blank address leaves the step text unchanged instead of showing empty brackets.
        val where = if (address.isBlank()) "" else " ($address)"
        return listOf(
            "On ${lp.name}: open ZalvoTix, then Backups, Locations, Connect to a LibreBackup. It shows a code, an address and a fingerprint.",
            "On the LibreBackup$where: open Sources, Add a source, and enter ${lp.name}'s address and that code. Or run librebackup source accept NAME --address HOST:PORT --code CODE --fingerprint FP.",
            "Approve the source on the LibreBackup. The first backup starts within two minutes.",
        )
    }

    /**
     * Both checks use the trimmed text. A leading "-" is refused so the value can't be read as an
     * option, e.g. "-oProxy" fits the pattern but fails here.
     */
    fun addressOk(a: String): Boolean = ADDRESS.matches(a.trim()) && !a.trim().startsWith("-")

    /**
     * Pair [lp] with the LibreBackup [bs] and log the steps. Returns null when done,
     * else the problem.
     */
    suspend fun pair(lp: Server, bs: Server): String? {
        // A second call returns at once and leaves working and message alone, so the pairing
        // already running keeps its state.
        if (working) {
            c.p.log("backup pairing: already working")
            return "Already working."
        }
        // Nothing suspends between the check and this set.
        working = true
        message = ""
        try {
            val link = c.backupLink
            link.open(lp, bs)
            // A preview problem stops before run() and becomes the message.
            val problem = link.preview().problem
            if (problem != null) { message = problem; return problem }
            val err = link.run()
            // Each step is logged as id=state, with its note in brackets when there is one, e.g.
            // "a=done, b=failed(timeout)".
            c.p.log("backup pairing ${lp.name} -> ${bs.name}: ${err ?: "ok"}; steps ${
                link.steps.joinToString { "${it.id}=${it.state}${if (it.note.isBlank()) "" else "(${it.note})"}" }
            }")
            // On success the message comes from the link instead of staying empty.
            message = err ?: link.message
            return err
        } finally {
            // Because this is in finally, an exception or early return never leaves working stuck
            // true.
            working = false
        }
    }

    /**
     * For example, plans of 80 GB, 200 GB at 10 and 500 GB at 8 give the 500 GB plan. With only 40
     * and 80 GB, the 80 GB plan comes back. On a tie, the first listed plan wins.
     */
    companion object {
        /** Smallest disk, in GB, a suggested plan should have. */
        const val MIN_DISK_GB = 100
        /**
         * Pick a plan for a usual ZalvoTix server. At least [MIN_DISK_GB], then the
         * cheapest by monthly price, and if none is big enough, the biggest,
         * so it's never null when [plans] isn't empty.
         */
        fun suggest(plans: List<Plan>): Plan? =
            plans.filter { it.diskGb >= MIN_DISK_GB }.minByOrNull { it.monthly }
                ?: plans.maxByOrNull { it.diskGb }
    }
}
