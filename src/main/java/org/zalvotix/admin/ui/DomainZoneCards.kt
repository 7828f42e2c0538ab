/*
 * Three cards on a domain's page that read and write the domains hub: the zone's records with a
 * form to add or change one, the mail setup, and pointing a name at an app. Each card draws
 * nothing until the hub holds a loaded zone. Field edits write straight into the hub's form or
 * fields, and the Preview buttons hand them to the hub, which turns them into the plan that
 * DomainScreen shows for a yes. The record form and the app card share the hub's formError, and
 * the app card shows it only while no record form is open.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

/**
 * The records the domain's DNS company holds, each with edit and delete, and the form that adds
 * or changes one. Every change goes up as a preview for a yes on the domain's page.
 */
@Composable
fun ZoneRecordsCard(c: Controller, d: String) {
    val hub = c.domains
    // With no zone loaded yet, the card draws nothing.
    val zone = hub.zone ?: return
    // hostName may return null for the domain; the subtitle counts rrsets, so a set of several
    // values counts as one record.
    PageCard(LpIcons.list, "Records at ${hub.hostName(d) ?: "the DNS company"}", "${zone.rrsets.size} records") {
        for (r in zone.rrsets) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Tag(r.type)
            Text(recordLine(d, r), Modifier.weight(1f))
            // Editing loads the record into the hub's form; removing only previews the deletion,
            // it writes nothing here.
            MiniIconButton(LpIcons.pencil, "Change this record") { hub.editRecord(r) }
            MiniIconButton(LpIcons.trash, "Remove this record") { hub.previewDelete(r) }
        }
        val f = hub.form
        // With no form open only the add button shows; newRecord opens the form, and Cancel calls
        // closeForm to drop it.
        if (f == null) PillButton("Add a record", LpIcons.plus, { hub.newRecord() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        else {
            // Each field writes into the form object f itself, so typed values live in the hub
            // rather than in this composable.
            LpField("Name (@ for $d itself)", f.name, { f.name = it }, Modifier.fillMaxWidth())
            LpField("Type (A, AAAA, CNAME, MX, TXT …)", f.type, { f.type = it }, Modifier.fillMaxWidth())
            LpField("TTL (seconds)", f.ttl, { f.ttl = it }, Modifier.fillMaxWidth())
            LpField("Values, one a line", f.values, { f.values = it }, Modifier.fillMaxWidth(), singleLine = false, minLines = 2)
            // formError is drawn inside the form only while it is open; the app card draws the
            // same error otherwise.
            if (hub.formError.isNotBlank()) NoteLine(hub.formError, Lp.red, LpIcons.warn)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                PillButton("Preview", LpIcons.check, { hub.previewForm() }, Modifier.weight(1f), PillStyle.PRIMARY)
                PillButton("Cancel", LpIcons.x, { hub.closeForm() }, Modifier.weight(1f), PillStyle.OUTLINED)
            }
        }
    }
}

/** Mail for the domain: its server, the DKIM key, the records, and the reverse name at OVH. */
@Composable
fun DomainMailCard(c: Controller, d: String) {
    val hub = c.domains
    if (hub.zone == null) return
    PageCard(LpIcons.mail, "Mail for $d", "The records that let mail reach and leave your server") {
        // The picker shows only when servers exist; a null choice is ignored, otherwise the hub is
        // given the server id.
        if (c.servers.isNotEmpty()) OptionPicker("The mail server", c.servers.map { PickOption<String?>(it.id, it.name, LpIcons.server) },
            hub.mailServerId, { it?.let(hub::pickMailServer) }, placeholder = "Pick the server")
        LpField("Mail server's name", hub.mailHost, { hub.mailHost = it }, Modifier.fillMaxWidth())
        LpField("Its address", hub.mailIp, { hub.mailIp = it }, Modifier.fillMaxWidth(), placeholder = "203.0.113.9")
        PillButton("Get the DKIM key from the server", LpIcons.key, { hub.fetchDkim() }, Modifier.fillMaxWidth(),
            PillStyle.OUTLINED, busy = hub.dkimBusy)
        LpField("Or paste the DKIM record", hub.dkimPaste, { hub.dkimPaste = it }, Modifier.fillMaxWidth())
        // The pasted-key button appears only once something is pasted.
        if (hub.dkimPaste.isNotBlank()) PillButton("Use the pasted key", LpIcons.check, { hub.useDkimPaste() },
            Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        if (hub.dkimMessage.isNotBlank()) NoteLine(hub.dkimMessage, Lp.muted, LpIcons.infoCircle)
        PillButton("Preview the mail records", LpIcons.check, { hub.previewMail() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        if (hub.mailMessage.isNotBlank()) NoteLine(hub.mailMessage, Lp.amber, LpIcons.warn)
        // The reverse-name buttons show only when the hub says a PTR change is possible.
        if (hub.ptrPossible()) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                PillButton("Look up the reverse name", LpIcons.search, { hub.ptrLookup() }, Modifier.weight(1f),
                    PillStyle.OUTLINED, busy = hub.ptrBusy)
                // The label reads the current mailHost on each composition, so it follows what is
                // typed above.
                PillButton("Set it to ${hub.mailHost}", LpIcons.check, { hub.ptrSet() }, Modifier.weight(1f), PillStyle.OUTLINED)
            }
            if (hub.ptrMessage.isNotBlank()) NoteLine(hub.ptrMessage, Lp.muted, LpIcons.infoCircle)
        }
    }
}

/** Points a name under the domain at one of the servers, or at any address. */
@Composable
fun DomainAppCard(c: Controller, d: String) {
    val hub = c.domains
    if (hub.zone == null) return
    PageCard(LpIcons.grid, "Point a name at an app", null) {
        LpField("Name (blank for $d itself)", hub.appLabel, { hub.appLabel = it }, Modifier.fillMaxWidth())
        // The picker is always given null as its selection; the picked id is looked up in
        // c.servers and an id not found there is ignored.
        if (c.servers.isNotEmpty()) OptionPicker("On the server", c.servers.map { PickOption<String?>(it.id, it.name, LpIcons.server) }, null,
            { id -> c.servers.firstOrNull { it.id == id }?.let(hub::pickAppServer) }, placeholder = "Pick a server")
        LpField("Where it points", hub.appTarget, { hub.appTarget = it }, Modifier.fillMaxWidth(), placeholder = "203.0.113.9")
        // Shown only while no record form is open, so the shared formError is not drawn in both
        // cards at once.
        if (hub.form == null && hub.formError.isNotBlank()) NoteLine(hub.formError, Lp.red, LpIcons.warn)
        PillButton("Preview", LpIcons.check, { hub.previewApp() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}
