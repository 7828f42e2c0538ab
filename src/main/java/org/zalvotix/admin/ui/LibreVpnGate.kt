package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.platform.PartnerApps

/**
 * The LibreVPN gate screen. Install LibreVPN, then allow it, or skip it
 * by typing the phrase in [SkipLibreVpnBox]. Clicks outside the gate do
 * nothing; only installing, allowing or the phrase gets past it.
 */
@Composable
internal fun LibreVpnGate(c: Controller) {
    val st = c.vpnGate
    val gated = c.vaultGated
    // Whether the "are you sure?" box over the gate is showing.
    var skipBox by remember { mutableStateOf(false) }
    // Android is asked only once per arrival at ALLOW.
    var asked by remember { mutableStateOf(false) }
    // Keyed on the gate state, vault gating and `vpnAsk`, so this re-runs whenever any changes.
    // `asked` is remembered, so it lasts as long as this screen stays composed, and the automatic
    // request fires at most once while it does.
    LaunchedEffect(st, gated, c.vpnAsk) {
        if (st == VpnGate.State.ALLOW && !asked) {
            asked = true
            c.allowLibreVpn()
        }
        // Leave the gate once it no longer blocks the app, no vault is
        // gated and a skipped VPN isn't still waiting on `vpnAsk`.
        if (!VpnGate.blocksApp(st) && !gated && 
            !(st == VpnGate.State.SKIPPED && c.vpnAsk)
        ) {
            c.finishVpnGate()
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Look.palette.bg1, Look.palette.bg3))
            )
            // Swallows clicks so nothing behind the gate reacts.
            .clickable { },
        contentAlignment = Alignment.TopStart,
    ) {
        // The body only raises the flag; the skip box itself is shown by this Box.
        GateBody(c) { skipBox = true }
        // Drawn after GateBody in the same Box, so the skip box sits on top of the gate body. Its
        // own clickable scrim keeps taps from reaching the body.
        if (skipBox) SkipLibreVpnBox(c) { skipBox = false }
    }
}

/**
 * The gate body: the header, the install cards, any install error and
 * the ways past the gate.
 */
@Composable
private fun GateBody(c: Controller, skip: () -> Unit) {
    // When the installer isn't available, the LibreVPN card words itself as an install for this
    // PC.
    val pc = !c.p.installer.available

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // ALLOW is checked first, so its header wins even while the vault is gated. The vault
            // header shows only once the VPN step stops blocking.
            if (c.vpnGate == VpnGate.State.ALLOW) {
                VpnGateHeader(
                    "Allow LibreVPN",
                    "Android asks once before an app may be your VPN",
                )
            } else if (!VpnGate.blocksStep(c.vpnGate) && c.vaultGated) {
                // The VPN step no longer blocks but LibreVault is still
                // needed, so the header names it.
                VpnGateHeader(
                    "Install LibreVault",
                    "Where your passwords and keys are kept",
                )
            } else {
                VpnGateHeader()
            }
            VSpace(18)

            // The LibreVPN card, hidden once the VPN is OK or not needed.
            val st = c.vpnGate
            // Every state other than OK and NOT_NEEDED shows the card. ALLOW shows the allow
            // button; all other states show the install button.
            if (st != VpnGate.State.OK && st != VpnGate.State.NOT_NEEDED) LpCard {
                val allowPrompt = st == VpnGate.State.ALLOW
                if (allowPrompt) {
                    SRow(
                        LpIcons.libreVpn,
                        "LibreVPN",
                        "Installed · Android still has to allow it",
                        true,
                        tint = Lp.amber,
                        art = PartnerIcons.bitmapOf("librevpn"),
                    )
                    VSpace(12)
                    // Lets the user ask Android again by hand after the one automatic request made
                    // by the gate.
                    PrimaryButton("Allow LibreVPN", LpIcons.check, onClick = { c.allowLibreVpn() })
                } else {
                    SRow(
                        LpIcons.libreVpn,
                        if (pc) "LibreVPN for this PC" else "LibreVPN",
                        if (pc) "Needed · keeps your connections on"
                        else "Needed",
                        true,
                        tint = Lp.cyan,
                        art = PartnerIcons.bitmapOf("librevpn"),
                    )
                    VSpace(12)
                    // The spinner shows only while the busy partner is LibreVPN. It does not show
                    // while some other install is running.
                    PrimaryButton(
                        "Install LibreVPN",
                        LpIcons.download,
                        onClick = { c.installLibreVpn() },
                        busy = c.partners.busy == PartnerApps.libreVpn.id,
                    )
                }
            }

            // The LibreVault card, shown while the vault is gated.
            if (c.vaultGated) {
                VSpace(12)
                LpCard {
                    SRow(
                        LpIcons.libreVault,
                        "LibreVault",
                        "Needed to keep your passwords safe",
                        true,
                        tint = Lp.cyan,
                        art = PartnerIcons.bitmapOf("librevault"),
                    )
                    VSpace(12)
                    // The spinner shows only while the busy partner is the vault partner.
                    PrimaryButton(
                        "Install LibreVault",
                        LpIcons.download,
                        onClick = { c.installLibreVault() },
                        busy = c.partners.busy == c.vaultPartner.id,
                    )
                }
            }

            // ── Install failure ───────────────────────────────────
            c.partners.error?.let { err ->
                VSpace(8)
                // One error line serves both installs. It shows whatever the partner installer
                // last reported, whichever card started it.
                NoteLine(err, Lp.red, LpIcons.alert)
            }

            // Shown just above the skip link when the controller offers it. It renders nothing
            // otherwise.
            OpenWithoutVaultLink(c)

            // The skip link, only while the VPN step blocks.
            VSpace(14)
            // Uses the same blocksStep test as the header. The skip link disappears together with
            // the "Install LibreVPN" default header state.
            if (VpnGate.blocksStep(c.vpnGate)) Text(
                "Continue without LibreVPN",
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { skip() }
                    .heightIn(min = minTouch)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 12.dp),
                color = Lp.faint,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}

/**
 * "Are you sure?" over the gate: lists what is lost without LibreVPN and
 * only lets you continue once the skip phrase is typed.
 */
@Composable
fun SkipLibreVpnBox(c: Controller, close: () -> Unit) {
    // Remembered inside the box, so the text is dropped when the box closes. Reopening the box
    // starts with an empty field.
    var typed by remember { mutableStateOf("") }
    // The scrim swallows taps, so tapping outside the dialog does not close it. Only a successful
    // skip or the install button closes it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable { },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .padding(16.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Look.palette.bg2)
                .border(
                    1.dp,
                    Lp.amber.copy(alpha = 0.6f),
                    RoundedCornerShape(22.dp),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    LpIcons.warn, null,
                    Modifier.size(28.dp), Lp.amber,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Without LibreVPN",
                    color = Lp.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            VpnGate.without.forEach { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        LpIcons.x, null,
                        Modifier.size(18.dp), Lp.amber,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(w, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            LpField(
                "", typed, { typed = it },
                placeholder = "Type: skip LibreVPN",
                leading = LpIcons.keyboard,
            )
            // The button enables on the local phrase check, but the controller decides. If
            // skipLibreVpn returns false the box stays open with the typed text kept.
            PillButton(
                "Continue without it",
                null,
                onClick = {
                    // Closes only if the controller accepts the phrase.
                    if (c.skipLibreVpn(typed)) close()
                },
                enabled = VpnGate.phraseOk(typed),
                style = PillStyle.DANGER,
                modifier = Modifier.fillMaxWidth(),
            )
            PrimaryButton(
                "Install LibreVPN",
                LpIcons.download,
                onClick = { close(); c.installLibreVpn() },
            )
        }
    }
}

// A link to open without LibreVault for now, shown only while the
// controller offers that way in.
@Composable
fun OpenWithoutVaultLink(c: Controller) {
    // Returns before composing anything, so no space or touch target is left when there is no way
    // in.
    if (!c.vaultWayIn) return
    Text(
        "Open without LibreVault for now",
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { c.openWithoutVault() }
            .heightIn(min = minTouch)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 12.dp),
        color = Lp.faint, fontSize = 13.sp,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * The gate header: the LibreVPN partner art, or a gradient stand-in with
 * the LibreVPN icon when there is none, then a title and a line.
 */
@Composable
fun VpnGateHeader(
    title: String = "Install LibreVPN",
    line: String = "Your private way in to your servers",
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        val art = PartnerIcons.bitmapOf("librevpn")
        // Falls back to the gradient tile with the white icon when no LibreVPN bitmap is
        // available. Both are 76 dp, so the layout below doesn't shift.
        if (art != null) {
            Image(bitmap = art, contentDescription = null, Modifier.size(76.dp))
        } else Box(
            Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF3B8BFF), Color(0xFF1F5FD6)),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(LpIcons.libreVpn, null, Modifier.size(40.dp), Color.White)
        }
        VSpace(16)
        Text(
            title,
            color = Lp.ink, fontSize = 26.sp,
            fontWeight = FontWeight.Bold, lineHeight = 32.sp,
        )
        VSpace(6)
        Text(line, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
