// Drafted against names that exist nowhere here (TopicBlock status=/statusTint=/glyph=/logo=/country=, EntryHead, Screen.ProviderWrite, c.confirm, ProviderHub.deleteAccount/connected/hasSecret, ui.TextField, Row.HEIGHT, HetznerTokenFlow.input/inputHint/masked).
// Nothing calls ProviderCard or jobIcon; the paste field below is replaced in ProvidersScreen.kt by one written from its neighbours (flow.manualSteps).
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.LinkedHashMap
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Hosting
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.ProviderState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.hetzner.HetznerTokenFlow
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob
import org.zalvotix.admin.provider.ProviderLevel

/** One card per provider, tagged with which job it fits. */
@Composable
fun ProviderCard(c: Controller, info: ProviderInfo, job: ProviderJob) {
    val st = c.providers.state(info.id)
    val level = stateLook(st)
    // Provider art, falling back to a picture for the job.
    val art = TopicArt.forProvider(
        info.id,
        when (job) {
            ProviderJob.SERVERS -> TopicArt.server
            ProviderJob.DNS -> TopicArt.globe
            ProviderJob.DOMAINS -> TopicArt.doc
            ProviderJob.STORAGE -> TopicArt.backup
            ProviderJob.VPN -> TopicArt.network
        }
    )!!
    // Server providers other than "any-vps" describe themselves by how far server setup is
    // automated. Everything else, including "any-vps", shows its general level text.
    val words = if (job == ProviderJob.SERVERS && info.id != "any-vps") {
        automationPill(info.serversAutomation).first
    } else {
        info.level.words
    }
    // When the provider isn't built for this job, the status reads "Coming soon" in the muted tint
    // instead of the connection state's text and colour. The country is left out of the subtitle
    // whenever Flags.has accepts it.
    TopicBlock(
        title = info.name,
        subtitle = if (Flags.has(info.country)) words else info.country + " · " + words,
        icon = jobIcon(job),
        art = art,
        status = level.first.takeIf { info.builtFor(job) } ?: "Coming soon",
        statusTint = level.second.takeIf { info.builtFor(job) } ?: Lp.muted,
        glyph = ProviderTags.info(info),
        logo = if (info.id == "any-vps") {
            {
                IconBadge(jobIcon(job), tint = Lp.cyan, size = 34.dp)
            }
        } else {
            {
                ProviderLogo(key = info.id, size = 34.dp, name = info.name)
            }
        },
        tags = listOfNotNull(if (info.mostPrivate) privatePill() else null)
                + ProviderTags.pills(info),
        country = info.country,
        content = {
            // What this provider offers for the job.
            InsetPanel {
                if (info.id == "any-vps") {
                    InfoLine(
                        "One server you already bought",
                        "Add it once, then install any project onto it. No vendor needed.",
                    )
                } else {
                    InfoLine(info.name, if (info.builtFor(job)) info.level.words else "Coming soon")
                }
            }

            // Status message, unless the provider is off or built in.
            if (st.conn != ConnState.OFF && st.message.isNotBlank() && st.conn != ConnState.BUILTIN) {
                // Only shown when the state has a non-blank message and the provider is neither
                // OFF nor BUILTIN. It uses the same tint as the status.
                VSpace(8)
                Text(text = st.message, color = level.second, style = MaterialTheme.typography.bodySmall)
            }

            // Named extra accounts for this provider, each manageable on its own.
            val extras = c.providers.accountsOf(info.id).filter { '#' in it }
            if (extras.isNotEmpty()) {
                VSpace(10)
                Text("Further accounts", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                extras.forEach { id ->
                    EntryBox {
                        // Extra account ids contain '#'. The label is the text after the first
                        // '#', while edit and delete get the full id.
                        EntryHead(
                            id.substringAfter('#'),
                            right = {
                                Row {
                                    MiniIconButton(
                                        LpIcons.pencil,
                                        "Manage this account",
                                        onClick = { c.screen = Screen.ProviderWrite(id) }
                                    )
                                    // Deletion runs only from the confirm callback; dismissing it
                                    // does nothing.
                                    MiniIconButton(
                                        LpIcons.trash,
                                        "Remove this account",
                                        onClick = {
                                            c.confirm("Remove account?", "This clears its stored values.",
                                                "Remove", true, { c.providers.deleteAccount(id) }, {})
                                        }
                                    )
                                }
                            },
                        )
                        // A stored secret alone is enough to tick "Connected", even if the
                        // connection hasn't been checked.
                        CheckRow(LpIcons.shield, "Connected", c.providers.connected(id) || c.providers.hasSecret(id))
                    }
                }
            }

            VSpace(12)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // "any-vps" is matched first, so it never gets Connect/Manage even if it is built
                // for the job. A provider not built for the job gets no buttons at all.
                when {
                    // "Any VPS" is a server you already own, not a vendor.
                    info.id == "any-vps" -> {
                        PillButton(
                            "Add a server", LpIcons.plus, { c.screen = Screen.Edit(null) },
                            modifier = Modifier.weight(1f), style = PillStyle.FILLED
                        )
                        PillButton(
                            "Import from SSH config", LpIcons.terminal, { c.screen = Screen.ImportSsh },
                            modifier = Modifier.weight(1f), style = PillStyle.OUTLINED
                        )
                    }

                    info.builtFor(job) -> {
                        // UNVERIFIED counts as connected, so it shows "Manage". FAILED is not
                        // connected, so "Fix the key" uses the filled style.
                        val connected = st.conn == ConnState.OK || st.conn == ConnState.UNVERIFIED
                        PillButton(
                            if (st.conn == ConnState.FAILED) "Fix the key" else if (connected) "Manage" else "Connect",
                            LpIcons.link,
                            { c.providers.open(info.id) },
                            modifier = Modifier.weight(1f),
                            style = if (connected) PillStyle.OUTLINED else PillStyle.FILLED
                        )
                        // A second (or third...) account for the same provider.
                        if (connected && info.id != "ovh" && info.fields.isNotEmpty()) {
                            // Hidden for "ovh" and for providers with no fields to fill in.
                            PillButton(
                                "Add another account", LpIcons.plus,
                                { c.providers.addAccount(info.id) },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                        // Full server automation: open the installer to create a new server.
                        if (connected && info.id != "ovh" && job == ProviderJob.SERVERS &&
                            info.serversAutomation == "full" &&
                            c.p.device.canRunSsh && c.ssh.canDrive
                        ) {
                            // Needs full automation plus an SSH-capable device and an SSH layer
                            // that can drive the installer.
                            PillButton(
                                "New server", LpIcons.plus, { c.installer.open() },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                        // OVH: import the servers on the account, then create more on it.
                        if (info.id == "ovh" && c.ovh.connected) {
                            // OVH goes by its own c.ovh.connected, not the provider state's conn.
                            // Remote servers are requested before the import screen is shown.
                            PillButton(
                                "Import servers", LpIcons.download,
                                { c.ovh.loadRemote(); c.screen = Screen.ImportOvh },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                            PillButton(
                                "New server", LpIcons.plus, { c.installer.open() },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                    }
                }
            }
        }
    )
}


/**
 * This when is exhaustive, so a new ProviderJob must be added here and in the art fallback above.
 */
private fun jobIcon(j: ProviderJob) = when (j) {
    ProviderJob.SERVERS -> LpIcons.server
    ProviderJob.DNS -> LpIcons.globe
    ProviderJob.DOMAINS -> LpIcons.compass
    ProviderJob.STORAGE -> LpIcons.drive
    ProviderJob.VPN -> LpIcons.shield
}

/**
 * Paste-back of the token in manual mode.
 */
@Composable
private fun HetznerSignInPagePasteField(flow: HetznerTokenFlow) {
    // remember keeps one interaction source across recompositions, so interaction state is not
    // reset on each redraw.
    val interaction = remember { MutableInteractionSource() }
    // canFocus = false keeps this field out of focus traversal, so it never takes keyboard focus.
    // Its text comes only through flow.input.
    org.zalvotix.admin.ui.TextField(
        state = flow.input,
        modifier = Modifier
            .fillMaxWidth()
            .height(Row.HEIGHT)
            .focusProperties { canFocus = false },
        interactionSource = interaction,
        hint = flow.inputHint,
        masked = flow.masked,
        width = Modifier.fillMaxWidth(),
    )
}
