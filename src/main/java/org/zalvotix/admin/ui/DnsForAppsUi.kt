/*
 * Renders a Compose card that lets the user hand one domain's DNS to its server through an OVH key
 * limited to that domain. All state is read from the controller's dnsApps object, and every button
 * calls back into it, so the card holds no state of its own. DnsForAppsCard hides itself unless a
 * server exists and OVH is involved, loads the zone once OVH holds the domain, then branches on
 * the zone phase. RecordsSeen summarises a records listing.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhZoneGrant
import org.zalvotix.admin.app.ZonePhase

@Composable
fun DnsForAppsCard(c: Controller, d: String) {
    val apps   = c.domains.dnsApps
    // With no server assigned to the domain, the composable returns and nothing is drawn.
    val server = apps.serverFor(d) ?: return

    val atOvh = apps.ovhHoldsIt(d)
    val row = c.domains.row(d)
    // The card shows if OVH holds the domain, or the domain row lists OVH as answerer or
    // registrar. Only the first case sets ovhReady, so a domain merely registered at OVH gets the
    // connect prompt.
    val atOvhky = atOvh ||
        row?.answeredBy == "OVH" ||
        row?.registrar  == "OVH"
    if (!atOvhky) return
    val ovhReady = atOvh

    // Keyed on d and ovhReady, the zone load runs once per domain and again when OVH becomes
    // ready, not on every recomposition.
    LaunchedEffect(d, ovhReady) { if (ovhReady) apps.loadZone(d) }
    val phase = apps.phaseOf(d)
    val msg   = apps.message[d] ?: ""
    val zone  = apps.zone[d]

    LpCard() {
        CardTitle(
            icon     = LpIcons.server,
            title    = "Use OVH for this domain",
            sub = if (zone?.ready == true) "On " + server.name else null,
            info = {
                InfoButton(
                    title = "What does this do?",
                    text    = "OVH makes a key that can only change the DNS of " + d + ". " +
                              "You approve it on OVH's page, and " + server.name + " keeps it, so " +
                              "the server can look after the records itself. The key can't " +
                              "touch your other domains or your account."
                )
            },
        )
        VSpace(10)

        // Without OVH connected, only point to the providers page.
        if (!ovhReady) {
            IconRow(LpIcons.infoCircle, Lp.muted,
                "Connect OVH in Providers first.")
            VSpace(10)
            PillButton("Open company logins", LpIcons.cloud,
                onClick = { c.providers.open("ovh") }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
            // Returns from the LpCard content lambda only, so the title stays but the phase
            // section below is skipped.
            return@LpCard
        }

        when (phase) {
            // Nothing in flight: show how things stand.
            ZonePhase.IDLE, ZonePhase.DONE, ZonePhase.FAILED -> {
                when {
                    // A ready zone in FAILED draws no status row, leaving the red failure note
                    // below to stand alone.
                    zone?.ready == true ->
                        if (phase != ZonePhase.FAILED) IconRow(LpIcons.checkCircle, Lp.green,
                            server.name + " manages the DNS of " + d + " at OVH.")
                    // A zone that is known but not ready shows OVH's error text when one exists,
                    // else a generic amber note.
                    zone != null && !zone.ready -> {
                        val note = zone.error?.let { server.name + " has the domain, but OVH says: " + it }
                            ?: (server.name + " has the domain but cannot use it yet.")
                        NoteLine(note, Lp.amber, LpIcons.warn)
                    }
                    // The intro line appears only in IDLE with no zone; DONE or FAILED without a
                    // zone show no status row here.
                    phase == ZonePhase.IDLE ->
                        IconRow(LpIcons.infoCircle, Lp.muted,
                            "One key for " + d + " only. You approve it on OVH's page.")
                }
                if (phase == ZonePhase.DONE) { VSpace(6); NoteLine(msg, Lp.green, LpIcons.checkCircle) }
                if (phase == ZonePhase.FAILED) { VSpace(6); NoteLine(msg, Lp.red, LpIcons.warn) }
                VSpace(10)
                // When a retry is possible, the retry button takes the place of the start button
                // rather than sitting beside it.
                if (apps.canRetry(d)) {
                    PillButton("Give it to " + server.name + " again", LpIcons.refresh,
                        onClick = { apps.retryHandOver(d) }, modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.FILLED)
                } else {
                    // A ready zone gives the tonal "Make a new key" button; otherwise the filled
                    // "Use OVH for" button is shown, and both call start.
                    val ready = zone?.ready == true
                    PillButton(
                        text    = if (ready) "Make a new key" else "Use OVH for " + d,
                        icon     = LpIcons.key,
                        onClick  = { apps.start(d) },
                        modifier = Modifier.fillMaxWidth(),
                        style    = if (ready) PillStyle.TONAL else PillStyle.FILLED,
                    )
                }
                // Listing records is offered only for a ready zone. recordsBusy is a single value,
                // not keyed by domain.
                if (zone?.ready == true) {
                    VSpace(8)
                    PillButton(
                        text       = "List records",
                        icon        = LpIcons.list,
                        onClick     = { apps.listRecords(d) },
                        modifier    = Modifier.fillMaxWidth(),
                        style       = PillStyle.TONAL,
                        busy        = apps.recordsBusy,
                        busyLabel    = "Reading\u2026",
                    )
                    // The summary appears only after a listing for this domain has been stored.
                    apps.records[d]?.let { rs -> RecordsSeen(rs) }
                }
            }

            // Both in-flight phases show just the current message, with no buttons, so nothing can
            // be started twice.
            ZonePhase.ASKING, ZonePhase.HANDING ->
                NoteLine(msg, Lp.cyan, LpIcons.clock)

            ZonePhase.WAITING -> {
                NumberedStep("1", "Approve on OVH's page",
                    "Choose how long the key lasts, then press Authorise.") {
                    // The reopen chip appears only while a validation URL is known.
                    apps.validationUrl?.let { ActionChip("Open it again",
                        LpIcons.external, onClick = { apps.reopenValidation() }) }
                }
                VSpace(8)
                NumberedStep("2", "Come back",
                    "This page carries on by itself.", trailing = { CheckGlyph(size = 22) })
                VSpace(8)
                NoteLine("Waiting for your approval\u2026", Lp.cyan, LpIcons.clock)
                VSpace(10)
                PillButton("Cancel", LpIcons.x, onClick = { apps.cancel(d) },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            }
        }
    }
}

// What the key found, summarised.
@Composable
private fun RecordsSeen(r: OvhZoneGrant.Records) {
    VSpace(10)
    InsetPanel {
        Text(
            text  = "${r.ok} fine \u00b7 " + r.missing + " missing \u00b7 " +
                    r.different + " different \u00b7 " + r.extra + " added by hand",
            style = MaterialTheme.typography.bodySmall,
        )
        VSpace(6)
        // The counts line above still shows when there are no rows.
        if (r.rows.isEmpty()) {
            Text("The server sees no records.",
                style = MaterialTheme.typography.bodyMedium)
        }
        // At most 40 rows are drawn. With 55 rows, 40 are listed and the next check adds "and 15
        // more".
        r.rows.take(40).forEach { row ->
            Text(
                text  = row.name + "  " + row.type + "  " + row.values + "  \u00b7  " + row.state,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (r.rows.size > 40) {
            Text("and " + (r.rows.size - 40) + " more",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A green tick, [size] dp square. */
@Composable
private fun CheckGlyph(size: Int) =
    androidx.compose.material3.Icon(LpIcons.checkCircle, contentDescription = null, modifier = Modifier.size(androidx.compose.ui.unit.Dp(size.toFloat())), tint = Lp.green)
