/*
 * Renders the first-run intro. IntroFlow reads the controller's intro stage and picks one body for
 * it, wrapping every stage except the welcome portal in IntroPage, which lays a faded portal
 * backdrop under a scrolling column of capped width. PermissionsIntroContent shows either a
 * LibreVPN/LibreVault install view or the normal permission list, depending on the VPN gate state
 * and vault gating. Its buttons call controller methods such as introNext, allowAll and the
 * installers, and recomposition then shows the new state. The LibreVPN skip box is requested
 * through the shared c.vpnSkipBox flag and drawn by IntroFlow, while StartupOverlay separately
 * plays a launch animation guarded by Startup.played.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApps

/**
 * The first-run flow, one full-screen stage at a time: welcome portal,
 * permissions, apps, then the look.
 */
@Composable
fun IntroFlow(c: Controller) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Look.palette.bg1, Look.palette.bg3)))
            // Swallow every pointer before the lower panes get it.
            .pointerInput(Unit) { detectTapGestures() {} },
    ) {
        // The welcome stage draws its own full-screen portal and advances on its callback; the
        // other three stages get the shared IntroPage layout, and only LOOK and the permissions
        // Continue button advance by calling introNext.
        when (c.introStage) {
            Controller.IntroStage.WELCOME -> WelcomePortal(onWelcomed = { c.introNext() })
            Controller.IntroStage.PERMISSIONS -> IntroPage { PermissionsIntroContent(c) }
            Controller.IntroStage.APPS -> IntroPage { AppsIntroContent(c) }
            Controller.IntroStage.LOOK -> IntroPage { LookPage(c, onContinue = { c.introNext() }) }
            else -> Unit // Other stages render nothing here.
        }
        // The skip confirmation is drawn over the whole intro flow.
        if (c.vpnSkipBox) SkipLibreVpnBox(c) { c.vpnSkipBox = false }
    }
}

/**
 * The PERMISSIONS step body. While LibreVPN blocks the app or LibreVault
 * is gated, it shows those installs instead of the permission list.
 */
@Composable
fun PermissionsIntroContent(c: Controller) {
    val rows = c.permissionRows()
    // Only rows that are required, not yet granted and not one of the two partner apps count as
    // missing, so the Continue or Allow all choice below ignores LibreVPN and LibreVault. For
    // example, with camera granted and notifications required but not granted, missing holds
    // notifications and the button reads Allow all.
    val missing = rows.filter { !it.granted && !it.optional && it.id != "librevpn" && it.id != "librevault" }
    // The install view takes over when either LibreVPN blocks the app or the vault is gated; the
    // permission list is used only when neither holds.
    if (VpnGate.blocksApp(c.vpnGate) || c.vaultGated) {
        val vst = c.vpnGate
        // Reaching here without the VPN blocking means vault gating alone opened this view, so the
        // header is retitled for LibreVault instead of the default VPN header.
        if (!VpnGate.blocksApp(vst)) {
            VpnGateHeader(
                title = "Install LibreVault",
                line = "Where your passwords and keys are kept",
            )
        } else {
            VpnGateHeader()
        }
        VSpace(18)
        // ALLOW means installed but not yet permitted by Android, GATED means not installed; any
        // other gate state shows no LibreVPN card, as when only the vault gates.
        if (vst == VpnGate.State.ALLOW) {
            // LibreVPN is installed, Android still has to allow it.
            LpCard {
                SRow(
                    LpIcons.libreVpn,
                    "LibreVPN",
                    "Installed \u00b7 Android still has to allow it",
                    first = true,
                    tint = Lp.amber,
                    art = PartnerIcons.bitmapOf("librevpn"),
                )
                VSpace(12)
                PrimaryButton("Allow LibreVPN", LpIcons.check, onClick = { c.allowLibreVpn() })
            }
        } else if (vst == VpnGate.State.GATED) {
            LpCard {
                SRow(LpIcons.libreVpn, "LibreVPN", "Needed", first = true, tint = Lp.cyan, art = PartnerIcons.bitmapOf("librevpn"))
                VSpace(12)
                PrimaryButton(
                    "Install LibreVPN",
                    LpIcons.download,
                    onClick = { c.installLibreVpn() },
                    busy = c.partners.busy == PartnerApps.libreVpn.id,
                )
            }
        }
        // LibreVault install, with the switch for setting up server vaults automatically.
        if (c.libreVaultNeeded() && !c.libreVaultInstalled()) {
            VSpace(12)
            LpCard {
                SRow(LpIcons.libreVault, "LibreVault", "Needed to keep your passwords safe", true, Lp.cyan, art = PartnerIcons.bitmapOf("librevault"))
                VSpace(8)
                SwitchRow(
                    LpIcons.server,
                    "Set up server vaults by itself",
                    "A vault on each server, nothing to type for them",
                    c.settings.vaultAutoSetup,
                    onChange = { c.updateSettings(c.settings.copy(vaultAutoSetup = it)) },
                )
                VSpace(12)
                PrimaryButton(
                    "Install LibreVault",
                    LpIcons.download,
                    onClick = { c.installLibreVault() },
                    busy = c.partners.busy == c.vaultPartner.id,
                )
            }
        }
        // A partner error, if any, is shown once below the install cards rather than on a specific
        // card.
        c.partners.error?.let { err ->
            VSpace(8)
            NoteLine(err, Lp.red, LpIcons.alert)
        }
        OpenWithoutVaultLink(c)
        // The remaining permission rows, LibreVPN and LibreVault excluded.
        val rest = rows.filter { it.id != "librevpn" && it.id != "librevault" }
        if (rest.isNotEmpty()) {
            VSpace(12)
            LpCard {
                rest.forEachIndexed { i, p ->
                    val icon = when (p.id) {
                        "camera" -> LpIcons.camera
                        "battery" -> LpIcons.battery
                        "notifications" -> LpIcons.bell
                        "install" -> LpIcons.download
                        else -> LpIcons.mic
                    }
                    // Granted rows read Allowed in green; others show their reason in amber, and
                    // the index makes only the first row the card's leading row.
                    SRow(
                        icon,
                        p.title,
                        if (p.granted) "Allowed" else p.why,
                        first = i == 0,
                        tint = if (p.granted) Lp.green else Lp.amber,
                        chip = { IntroPermissionButton(p, c) },
                    )
                }
            }
        }
        VSpace(14)
        // While LibreVPN still blocks the app, offer a way to skip it; the
        // confirmation box is shown by [IntroFlow].
        if (VpnGate.blocksApp(vst)) {
            Text(
                "Continue without LibreVPN",
                color = Lp.faint,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { c.vpnSkipBox = true }
                    .heightIn(min = minTouch)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 12.dp),
            )
        }
    } else {
        // Ordinary path: nothing blocks the app, so the full permission page is shown with a
        // single action button beneath it.
        Text(
            "What ${Brand.name} needs",
            color = Lp.ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp,
        )
        VSpace(6)
        // The subtitle follows the same missing list as the button, so wording and action always
        // agree.
        Text(
            if (missing.isEmpty()) "You can change these later in Settings."
            else "${Brand.name} needs each of these to work.",
            color = Lp.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        VSpace(18)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // PermissionsPage is placed in a full-width, start-aligned column whose children are
            // spaced 12dp apart.
            PermissionsPage(c)
        }
        VSpace(18)
        if (missing.isEmpty()) {
            PrimaryButton("Continue", LpIcons.arrowRight, onClick = { c.introNext() })
        } else {
            PrimaryButton("Allow all", LpIcons.check, onClick = { c.allowAll() })
        }
    }
}

@Composable
private fun IntroPage(content: @Composable ColumnScope.() -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The backdrop animates only when reduced motion is off and is drawn at 35% opacity behind
        // the content.
        PortalBackdrop(portalClock(animate = !reducedMotion()), 0f, Modifier.alpha(0.35f))
        // The outer column scrolls and centres its content vertically, so short pages sit
        // mid-screen while long ones scroll within the 40dp top and bottom padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The inner column caps content at 520dp wide so stages stay readable on tablets, with
            // 20dp side margins on phones.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                content()
            }
        }
    }
}

/**
 * The startup animation: a [LaunchPortal] played once per process when it
 * is enabled and no calm portal is showing.
 */
@Composable
fun StartupOverlay(c: Controller? = null) {
    // The start value is computed once, when the overlay enters composition: startup must be
    // enabled, the animation turned on in Look, not yet played and no calm portal showing.
    var on by remember { mutableStateOf(Startup.enabled && Look.startupAnimation && !Startup.played && !portalCalm()) }
    // portalCalm is checked again on every recomposition, so a calm portal appearing later hides
    // the animation even though on is still true.
    if (on && !portalCalm()) {
        // Setting played here means any later StartupOverlay, which computes a fresh start value,
        // begins switched off.
        Startup.played = true
        // When the launch portal finishes, onDone clears on and the overlay removes itself.
        LaunchPortal("Welcome Back", "Signing in\u2026", onDone = { on = false })
    }
}
