/*
 * Builds the admin app's screens for acting on server offers and for the first page of the
 * mail-relay wizard. startOffer sends a "pull" offer into the add wizard and any other offer into
 * the mail-relay flow, while putOff records that an offer was deferred. MailInstallPage reads its
 * state from the per-context MailRelayHub and from the Controller's mailFrom server. Button
 * handlers write to the hub and launch hub suspend calls on the controller's scope, and the page
 * recomposes from the flags those calls change.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.MailRelayHub
import org.zalvotix.admin.model.Server

/* Offer banners on a new server. The "pull" offer starts the add wizard
   already on the pull page; mail offers open the relay wizard. */
fun startOffer(c: Controller, o: LinkOffer) {
    // The add wizard is reset into pulling mode, the pull is started with no callback, and only
    // then is the screen switched to AddKind, so that screen first renders with the pull already
    // underway.
    if (o.key == "pull") {
        c.resetAdd(pulling = true)
        c.startPull(callback = null)
        c.screen = Scr.AddKind
    } else {
        // Any key other than "pull" is treated as a mail offer, so such an offer must carry a
        // relay; the !! throws a NullPointerException if it is null.
        c.startMailRelay(o.relay!!)
    }
}

/**
 * Deferral is recorded by the offer's string key alone, so any offer sharing that key is deferred
 * with it.
 */
fun putOff(c: Controller, o: LinkOffer) { LinkOffers.putOff(c.ctx, o.key) }

/* ---- Mail relay wizard ----------------------------------------------- */


/**
 * Page of the mail-relay wizard: what a mail service needs, optional DNS
 * setup, then installing the mail software on the relay server through
 * [MailRelayHub.install].
 */
@Composable
fun MailInstallPage(c: Controller) {
    val t = MaterialTheme.colorScheme
    // The hub is looked up by context, not held by this page, so its fields (domain, dnsToken,
    // working, workStep) outlive recomposition and reopening the page.
    val hub = MailRelayHub.get(c.ctx)
    val from = c.mailFrom
    // The field is seeded once from the server's existing mail domain, or empty if it has none;
    // remember keeps user edits across recompositions.
    var domain by remember { mutableStateOf(from.mail?.domain ?: "") }
    // started is set at the click, not in the coroutine, so the install button is disabled at
    // once, even before hub.working turns true.
    var started by remember { mutableStateOf(false) }
    // This is read on each composition; a null value selects the "no server yet" branch further
    // down.
    val relay = hub.relayServer

    // Installs mail on the given relay for this server, in the background.
    fun go(relay: Server?) {
        // With a null relay nothing is launched. A non-null relay starts the install on the
        // controller's scope, not a composition-bound one.
        if (relay != null) c.scope.launch { hub.install(relay, from) }
    }

    Column(Modifier.fillMaxSize()) {
        SheetBar(c, "Host your own email from ${from.displayName}", "STEP 1 OF 3 - INSTALL", back = true)
        // LaunchedEffect(Unit) runs once when the page enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { android.widget.Toast.makeText(c.ctx, "Mail install page opened.", android.widget.Toast.LENGTH_LONG).show() }

        // weight(1f) gives the box the height left below SheetBar, which bounds the scrolling
        // column inside it.
        Box(Modifier.weight(1f)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SectionLabel("YOUR MAIL SERVICE")
            // Each edit is trimmed and written to both the local state and hub.domain, so spaces
            // cannot be typed. The field locks while the hub is working or once the install is
            // ready, freezing the domain that was bound.
            OutlinedTextField(
                value = domain,
                onValueChange = { domain = it.trim(); hub.domain = it.trim() },
                label = { Text("Your email domain (what comes after the @)") },
                placeholder = { Text("example.com") },
                singleLine = true,
                enabled = !hub.working && !hub.installReady,
                modifier = Modifier.fillMaxWidth(),
            )
            // Mail is only read over IMAP; POP isn't offered.
            SectionLabel("WHAT MAKES MAIL WORK")
            Text(
                "A mailbox has parts, and every one needs a public address: sending and receiving " +
                    "mail point straight at your server's IP — so its address has to stay put, which is " +
                    "email's oldest rule.",
                fontSize = 12.sp, color = t.onSurfaceVariant, modifier = Modifier.padding(bottom = 6.dp),
            )
            // Each pair is destructured into a heading and its explanation and drawn as a two-line
            // block.
            for ((part, why) in listOf(
                "SMTP (port 25)" to "How mail arrives from the rest of the world.",
                "IMAP (port 143)" to "How everyone with the mailbox reads it, from any device — keeping every device IN SYNC, read as well as unread, which is why the app reads over it instead of pulling mail down.",
                "Port 587" to "How your users send: signed in, so they can't be anyone but themselves.",
                "Getting mail out at all" to "A valid signature, DNS records the world agrees with, and a sending address that isn't from a list of spammers. This is the part free email quietly spends a decade building — and it's entirely about who is SENDING, not what you send.",
                "Standing your ground after first contact" to "Spam checks also run after delivery started: a server that then DISAPPEARS mid-conversation, asks suspicious questions, or throws a fit at a human earns the filters' suspicion. Nothing here can do that dance: it delivers in one shot and returns a real answer or fails. The upside is not hiding in the crowd: the address belongs only to you, so nothing of yours has a lookalike to be confused with.",
                "The oldest rule" to "Mail has always fallen back to the A record of the bare domain when there's no MX. That lands on YOUR WEBSITE's answer — a self-hoster pointing their apex at their web server speaks it without knowing.",
            )) {
                Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    Text(part, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Text(why, fontSize = 11.sp, color = t.onSurfaceVariant)
                }
            }
            WarnText("POP has no place here. It downloads the mailbox to ONE user's device and deletes it off the server — so a five-person mailbox becomes one person's client, and everyone it was shared with is simply locked out. The app only reads over IMAP, where reading is a flag on the server that every device sees. An existing POP-configured mailbox works — the app will still read it — but it is told to move over to IMAP.")

            // isKept(from) decides whether to show the notice that mail is already live on the
            // hub's relay server.
            if (hub.isKept(from)) {
                Text(
                    "Mail is live at ${hub.relayServer?.displayName}. Domains you aren't editing here need " +
                        "their own DNS lines to come through it — per domain, since they're spent once, " +
                        "not per user.",
                    fontSize = 11.sp, color = pal.amber, modifier = Modifier.padding(top = 6.dp),
                )
            }
            Text("three steps until you can send.", fontSize = 11.sp, color = t.onSurfaceVariant,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
            // withIndex yields a 0-based index and the pair, so n + 1 numbers the three steps 1, 2
            // and 3.
            for ((n, blurb) in listOf(
                "Put the mail software on a server." to "one button — it finds the copy of the server you already have.",
                "Point TWO records at that server at your domain's DNS." to "the MX tells the world mail goes THERE; the DKIM key is what makes mail you send get delivered. Two records, entered once, and their one catch is below.",
                "Make sure the world still agrees." to "a read-back of SPF and DMARC now, and a live test of arrival once they've spread.",
            ).withIndex()) {
                Text("${n + 1}.  ${blurb.first}", fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                Text(blurb.second, fontSize = 11.sp, color = t.onSurfaceVariant)
            }
            // Optional DNS setup with the user's DNS provider token.
            if (hub.dns != null) {
                SectionLabel("DNS")
                OutlinedTextField(
                    value = hub.dnsToken, onValueChange = { hub.dnsToken = it },
                    label = { Text("DigitalOcean API token") },
                    placeholder = { Text("dop_v1_…") },
                    singleLine = true,
                    enabled = !hub.dnsReady && !hub.working,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Only what that token can ALREADY do: new zones are created per-domain from the one you " +
                        "set up, and we record which are ours. Revoking it takes all of it with the token, " +
                        "and the token is stored where other servers' settings go.",
                    fontSize = 10.sp, color = t.onSurfaceVariant, modifier = Modifier.padding(start = 4.dp),
                )
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                    // The label shows hub.dnsState while the token is blank and "Check the token"
                    // once something is typed. Either way the click calls connectDns.
                    TextButton(enabled = !hub.working, onClick = { c.scope.launch { hub.connectDns() } }) {
                        Text(if (hub.dnsToken.isBlank()) hub.dnsState else "Check the token")
                    }
                    // Setting up DNS needs both a token and a domain. The label drops "Connect
                    // and" once hub.dnsReady is true.
                    Button(
                        enabled = !hub.working && hub.dnsToken.isNotBlank() && domain.isNotBlank(),
                        onClick = { c.scope.launch { hub.setUpDns(domain) } },
                    ) { Text(if (hub.dnsReady) "Set up DNS" else "Connect and set up DNS") }
                }
                // dnsState is shown only when non-empty, so an idle hub adds no blank line.
                if (hub.dnsState.isNotEmpty())
                    Text(hub.dnsState, fontSize = 10.sp, color = t.onSurfaceVariant)
            }
            // With no relay server, the button closes the sheet and switches to the Servers tab,
            // where one can be chosen.
            if (relay == null) {
                Text("No server set to host your mail yet.", fontSize = 12.sp, color = pal.amber,
                    modifier = Modifier.padding(top = 10.dp))
                TextButton(onClick = { c.closeSheet(); c.tab = Tab.Servers }) { Text("Open servers") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                    // The button needs a domain, an idle hub, no earlier click on this page and no
                    // finished install. go receives relay.def, the value that bind was also given.
                    Button(
                        enabled = domain.isNotBlank() && !hub.working && !started && !hub.installReady,
                        onClick = { started = true; /* bind the relay to this server and domain before installing */ hub.bind(from, relay.def, relay.baseUrl, domain); go(relay.def) },
                    ) { Text("Install mail on ${relay.displayName}") }
                }
                // The step text stays after work ends, while the spinner shows only while
                // hub.working is true, so the last step stays readable as a result.
                if (hub.workStep.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                        if (hub.working) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)) }
                        Text(hub.workStep, fontSize = 11.sp, color = t.onSurfaceVariant)
                    }
                }
                // installReady is the flag that also locks the domain field and the install button
                // above.
                if (hub.installReady) Text("Mail is installed — name your domain and set up DNS.",
                    fontSize = 12.sp, color = pal.green, modifier = Modifier.padding(top = 6.dp))
            }
            // The spacer keeps the last line of content off the bottom edge when the column is
            // scrolled to its end.
            Spacer(Modifier.height(8.dp))
        }
        }
    }
}
