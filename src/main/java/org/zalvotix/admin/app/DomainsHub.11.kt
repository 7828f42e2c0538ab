package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

class DomainsHub(internal val c: Controller) {

    // ----------------------------------------------------------- mail

    // DKIM keys handed to the mail spec.
    private val mailDkim: SnapshotStateList<DkimKey> = mutableStateListOf()

    private var pendingMail: Triple<String, Boolean, String>? = null  // (domain, true, mail server id) of the last mail preview

    // Check rows per domain, with the time they were taken.
    val mailChecks: SnapshotStateMap<String, Pair<List<CheckRow>, Long>> = mutableStateMapOf()

    fun mailSpec(): MailSpec? {
        val d = current ?: return null
        // Normalises the host, so "Mail.Example.com." becomes "mail.example.com" before
        // validation.
        val host = mailHost.trim().trimEnd('.').lowercase()
        if (!Zone.validDomain(host)) {
            mailMessage = "The mail server's name is not valid. It looks like mail.$d."
            return null
        }
        val ip = mailIp.trim()
        // An empty address is allowed and goes into the spec as null. Otherwise only the
        // four-group dotted shape is checked.
        if (ip.isNotEmpty() && !Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(ip)) {
            mailMessage = "The address looks like 203.0.113.9."
            return null
        }
        // Clears any earlier error once both fields pass.
        mailMessage = ""
        return MailSpec(d, host, ip.ifEmpty { null }, null, mailDkim.toList(), Fmt2.stsId(c.p.now()))
    }

    fun previewMail() {
        val spec = mailSpec() ?: return
        val t = Templates.mail(spec)
        // Missing items are reported, but the preview is still shown.
        if (t.missing.isNotEmpty()) {
            mailMessage = "Still needed: " + t.missing.joinToString(" ")
        }
        preview(
            "Set up mail for ${spec.domain}",
            t.edits,
            t.notes,
            "Set up mail for ${spec.domain}"
        )
        pendingMail = Triple(spec.domain, true, mailServerId)
    }

    // Checks the domain's mail records in DNS off the main thread and sums up the result.
    fun runCheck() {
        val d = current ?: return
        val spec = mailSpec() ?: return
        // Validation runs first, so an invalid spec never leaves the check marked busy. A second
        // tap while a query runs is ignored.
        if (checkBusy) return
        checkBusy = true
        checkMessage = ""
        val t = Templates.mail(spec)
        c.scope.launch {
            try {
                checkRows = withContext(c.p.io) { DomainSetup.queryDns(t, d, spec) }
                // Filed under the domain captured before launch, even if the current domain
                // changes mid-query.
                mailChecks[d] = checkRows to c.p.now()
                val allOk = checkRows.all { it.state == CheckState.OK }
                // With 5 rows and 2 not OK, this reads "2 of 5 need a look." An empty row list
                // counts as all OK.
                checkMessage =
                    if (allOk) "Everything checks out."
                    else "${checkRows.count { it.state != CheckState.OK }} of ${checkRows.size} need a look."
            } catch (e: Exception) {
                checkMessage = "Couldn't ask DNS."
            } finally {
                // Reset on failure too, so a check can run again.
                checkBusy = false
            }
        }
    }

    // ----------------------------------------------------------- point an app

    var appLabel by mutableStateOf("")

    var appTarget by mutableStateOf("")

    fun previewApp() {
        val d = current ?: return
        // A blank name means the zone apex, "@".
        val label = appLabel.trim().lowercase().ifEmpty { "@" }
        if (!Zone.validName(label)) { formError = "That name is not valid."; return }
        if (appTarget.isBlank()) { formError = "Say where it should point: an address like 203.0.113.9, or a host name."; return }
        formError = ""
        val t = Templates.app(d, label, appTarget)
        preview("Point ${Zone.fqdn(label, d)} at ${appTarget.trim()}", t.edits)
    }

    // Prefers the address OVH reports for the server, then its public SSH host,
    // and otherwise keeps the current target.
    fun pickAppServer(s: Server) {
        val fromOvh = s.provider.serviceName?.let { c.ovh.remote[it]?.ip }
        val host = Commands.sshTarget(s, c.hosts)?.first
        // A private SSH host is never used. With neither source, the typed target stays.
        appTarget = fromOvh ?: host?.takeIf { !Commands.isPrivateAddress(it) } ?: appTarget
    }

    // ----------------------------------------------------------- reverse name

    var ptrMessage by mutableStateOf("")

    // Reverse name OVH last reported for the mail address; null when none is set.
    var ptrCurrent: String? by mutableStateOf(null)

    var ptrBusy by mutableStateOf(false)

    /**
     * The reverse-name lookup is offered only for an OVH mail server with OVH connected and an
     * address entered.
     */
    fun ptrPossible(): Boolean =
        mailServer()?.provider?.type == ProviderType.OVH && c.ovh.connected && mailIp.isNotBlank()

    // Asks OVH which reverse name (PTR) is set for the mail server's address.
    fun ptrLookup() {
        val ip = mailIp.trim()
        // If no OVH host is configured, nothing runs and ptrBusy stays unchanged.
        fun ask(h: OvhDnsHost) { ptrBusy = true; c.scope.launch {
            try {
                val name: String? = withContext(c.p.io) { h.lookupPtr(ip) }
                ptrCurrent = name
                ptrMessage = if (name != null) "OVH has $name for $ip." else "No reverse name is set for $ip."
            } catch (x: DnsException) { ptrMessage = x.message ?: "Couldn't ask OVH." }
            finally { ptrBusy = false }
        } }
        (host("ovh") as? OvhDnsHost)?.let { ask(it) }
    }
}
