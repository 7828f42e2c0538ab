package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.Server

class DomainsHub(private val c: Controller) {

    // Checking the form
    // -----------------

    /**
     * Check what was typed and, if it holds together, build the change and
     * put it up for approval. Anything wrong is set as the form error and
     * the form stays open.
     */
    fun previewForm() {
        val f = form ?: return
        // Trimmed and lowercased so it compares with the old name, e.g. " WWW " becomes "www" and
        // a blank name becomes "@".
        val name = f.name.trim().lowercase().ifEmpty { "@" }
        val type = f.type.trim().uppercase()
        val ttl = f.ttl.trim().toIntOrNull()
        // Values are one per line; blank lines are dropped, so "a\n\n b" gives ["a", "b"].
        val values = f.values.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val isNew = f.original == null

        if (!Zone.validName(name)) {
            formError = "That name is not valid. Use @ for the domain itself."
            return
        }
        if (ttl == null || ttl !in 60..86400) {
            formError = "The time to live is a number of seconds between 60 and 86400."
            return
        }
        if (values.isEmpty()) {
            formError = "Give at least one value."
            return
        }
        // The message for the first value that fails is shown; null from checkValue means that
        // value is fine.
        values.firstNotNullOfOrNull { Zone.checkValue(type, it) }?.let {
            formError = it; return
        }
        formError = ""

        val domain = current ?: return
        val edits = buildList {
            val old = f.original
            // The old record is deleted only when the name or type changed; with both the same,
            // the SET alone replaces it.
            if (old != null && (old.name != name || old.type != type)) {
                // Renaming or retyping: the old one has to go as well.
                add(Edit(old.name, old.type, EditMode.DELETE, checked = true))
            }
            // The SET always comes last, so on a rename the DELETE is listed first.
            add(Edit(name, type, EditMode.SET, ttl, values, true))
        }
        val message = if (isNew) {
            "Add a ${Zone.typeWords(type).lowercase()} record"
        } else {
            val old = f.original!!
            "Change the ${Zone.typeWords(old.type).lowercase()} record for ${Zone.fqdn(old.name, domain)}"
        }
        preview(message, edits)
        // The form is closed only here; every error above returns with it still open.
        form = null
    }

    fun previewDelete(s: RRset) {
        val domain = current ?: return
        preview(
            "Remove the ${Zone.typeWords(s.type).lowercase()} record for ${Zone.fqdn(s.name, domain)}",
            listOf(Edit(s.name, s.type, EditMode.DELETE, checked = true)),
        )
    }

    // Mail keys
    // ---------

    var mailServerId by mutableStateOf<String?>(null)
    var mailHost by mutableStateOf("")
    var mailIp by mutableStateOf("")
    val mailDkim: SnapshotStateList<DkimKey> = mutableStateListOf()
    var dkimBusy by mutableStateOf(false)
    var dkimMessage by mutableStateOf("")
    var dkimPaste by mutableStateOf("")
    var mailMessage by mutableStateOf("")
    var checkRows by mutableStateOf<List<CheckRow>>(emptyList())
    var checkBusy by mutableStateOf(false)
    var checkMessage by mutableStateOf("")

    fun mailServer(): Server? = c.servers.firstOrNull { it.id == mailServerId }

    fun guessIp() {
        val server = mailServer() ?: return
        // The provider's record of the server's address comes first; failing
        // that, the SSH host is used when it is a public IPv4 address.
        val fromOvh = server.provider.serviceName?.let { c.ovh.remote[it]?.ip }
        val host = Commands.sshTarget(server, c.hosts)?.first
        val ip = fromOvh
            ?: host?.takeIf { it.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) && !Commands.isPrivateAddress(it) }
            ?: ""
        // This overwrites mailIp, and it becomes "" when neither source gives an address.
        mailIp = ip
    }

    fun pickMailServer(id: String) {
        mailServerId = id
        // Keys from the previous server are dropped so they are not used for the new one.
        mailDkim.clear()
        dkimMessage = ""
        guessIp()
    }

    /**
     * Ask the mail server which DKIM keys it has for this domain and report
     * the outcome in the DKIM message.
     */
    fun fetchDkim() {
        val domain = current ?: return
        val server = mailServer()
        if (server == null) {
            dkimMessage = "Pick the server that runs the mail server first."
            return
        }
        // Only one request runs at a time; the finally block clears the flag even on the early
        // return or an exception.
        if (dkimBusy) return
        dkimBusy = true
        dkimMessage = "Asking ${server.name}"
        c.scope.launch {
            try {
                val (result, failure) = withContext(c.p.io) { askMailServer(server) }
                if (result == null) {
                    dkimMessage = failure ?: "Couldn't ask the server."
                    return@launch
                }
                val keys = Templates.dkimFrom(result.out, domain)
                // The order matters: keys found win even if the output also mentions "not
                // installed", and a non-zero exit is only looked at after the "not installed"
                // check.
                when {
                    keys.isNotEmpty() -> {
                        // Found keys replace the list rather than adding to it.
                        mailDkim.clear(); mailDkim.addAll(keys)
                        dkimMessage = "Found ${if (keys.size == 1) "the DKIM key" else "${keys.size} DKIM keys"} on ${server.name}."
                    }
                    result.out.contains("not installed", ignoreCase = true) ->
                        dkimMessage = "ZalvoTix is not installed on ${server.name}."
                    result.out.contains("Could not read", ignoreCase = true) || result.exit != 0 ->
                        dkimMessage = "The mail server on ${server.name} didn't give its records. Is Stalwart installed and running? You can paste the DKIM record below instead."
                    else ->
                        dkimMessage = "No DKIM key for $domain was found. Is $domain one of the mail domains on ${server.name}? You can paste the record below instead."
                }
            } catch (e: Exception) {
                dkimMessage = "Couldn't ask the server."
            } finally {
                dkimBusy = false
            }
        }
    }

    fun useDkimPaste() {
        val domain = current ?: return
        val key = Templates.dkimFromPaste(dkimPaste, domain)
        if (key == null) {
            dkimMessage = "That doesn't look like a DKIM record. It starts with v=DKIM1 and has a p= key."
            return
        }
        // A pasted key replaces any key with the same selector, so each selector appears once.
        mailDkim.removeAll { it.selector == key.selector }
        mailDkim.add(key)
        dkimPaste = ""
        dkimMessage = "Using the pasted key (selector \"${key.selector}\")."
    }

}
