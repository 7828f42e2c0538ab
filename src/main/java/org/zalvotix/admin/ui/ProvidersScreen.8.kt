package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Connect screen for one provider: the guided link page, the Hetzner one-tap sign-in,
 * the connected state with a disconnect button, or the plain key form.
 */
@Composable
fun ProviderConnectScreen(c: Controller, id: String) {
    // An unknown id sends the user back to the provider list and renders nothing here.
    val info = ProviderCatalogue.byId(id) ?: run {
        c.setScreen(Screen.Providers)
        return
    }
    val hub = c.providers
    val hz = c.hetznerKey
    // A Hetzner sign-in flow already in progress takes over the whole screen, before any other
    // state is read.
    if (ProviderCatalogue.baseId(id) == "hetzner-cloud" && hz.flow != null) {
        HetznerSignInPage(c)
        return
    }
    // Read so a change of the stored secrets recomposes this screen.
    c.secretsRev
    val st = hub.state(id)
    val clip = LocalClipboardManager.current
    var replacing by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // FAILED and UNREACHABLE count as connected because a key is stored, so the user gets Replace
    // and Disconnect instead of an empty form.
    val connected = st.conn == ConnState.OK || st.conn == ConnState.UNVERIFIED
        || st.conn == ConnState.FAILED || st.conn == ConnState.UNREACHABLE
    val vaultReady = c.companyKeys.ready
    val useGuide = ProviderGuideRules.eligible(info)
    // A draft phase of OK keeps the guide showing, so a fresh connect doesn't flip straight to the
    // connected card.
    val showGuide = useGuide && (!connected || replacing || hub.phase == DraftPhase.OK)
    // Ids containing '#' never get one-tap, and neither does a Hetzner key being pasted.
    val oneTap = ProviderCatalogue.baseId(id) == "hetzner-cloud" && !id.contains('#') && hz.canSignIn
        && !hz.pasting && (!connected || replacing || hub.phase == DraftPhase.OK)
    // When one-tap applies it wins over the guide, and the page below shows HetznerOneTap instead.
    if (showGuide && !oneTap) {
        ProviderLinkPage(c, info, id) {
            replacing = false
            // Phase goes back to EDITING so the next visit doesn't open in the OK state. During
            // setup, finishing goes on to Doors instead of back.
            hub.phase = DraftPhase.EDITING
            if (c.installer.active) c.setScreen(Screen.Doors) else c.goBack()
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(hub.displayName(id), "${info.level.words} \u00b7 ${info.country}", onBack = { c.goBack() },
                actions = { WebLogo(ProviderCatalogue.baseId(id), 28.dp) })
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (!showGuide) {
                    IntroCard(LpIcons.key,
                        "Follow the steps to get a key. It is checked once with a read-only question and kept only in LibreVault.")
                }
                // Providers with no key fields need no vault, so the vault notice is skipped for
                // them.
                if (!vaultReady && info.fields.isNotEmpty()) {
                    LibreVaultLine(c, "company key")
                }
                if (connected && !replacing && hub.phase != DraftPhase.OK) {
                    val (word, tint) = stateLook(st)
                    LpCard(elevated = st.conn == ConnState.FAILED) {
                        NoteLine("${info.name}: $word", tint, LpIcons.infoCircle)
                        PillButton("Replace the key", LpIcons.key, { replacing = true },
                            Modifier.fillMaxWidth(), PillStyle.FILLED)
                    }
                    PillButton("Disconnect", LpIcons.signOut, { confirm = true },
                        Modifier.fillMaxWidth(), PillStyle.DANGER)
                } else if (oneTap) {
                    HetznerOneTap(c, info, vaultReady, {
                        replacing = false
                        hub.phase = DraftPhase.EDITING
                        if (c.installer.active) c.setScreen(Screen.Doors) else c.goBack()
                    })
                } else {
                    LpCard(elevated = true) {
                        PillButton("Copy the link", LpIcons.ext, { clip.setText(AnnotatedString(info.site)) },
                            Modifier.fillMaxWidth(), PillStyle.FILLED)
                    }
                    info.caveat?.let { NoteLine(it, Lp.amber, LpIcons.infoCircle) }
                    if (info.fields.isNotEmpty()) {
                        LpCard {
                            PillButton("Check and keep", LpIcons.key, { replacing = false; hub.connect(id) },
                                Modifier.fillMaxWidth(), PillStyle.FILLED)
                        }
                    } else if (info.id == "any-vps") {
                        PillGrid(listOf(
                            Pill("Add a server", LpIcons.plus, { c.setScreen(Screen.Edit(null)) }, PillStyle.FILLED),
                            Pill("Import from SSH config", LpIcons.terminal, { c.setScreen(Screen.ImportSsh) }),
                        ))
                    }
                }
            }
        }
    }
    if (confirm) {
        ConfirmDialog(
            "Disconnect ${hub.displayName(id)}?",
            "The key is removed from LibreVault. Delete it on ${info.name}'s website too if you want it to stop working everywhere. You can connect again any time.",
            "Disconnect",
            { hub.disconnect(id); confirm = false; replacing = false },
            { confirm = false },
        )
    }
}
