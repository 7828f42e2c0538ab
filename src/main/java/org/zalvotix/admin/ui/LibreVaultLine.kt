package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.SecretsStatus

/**
 * LibreVault drawn the same way everywhere: its bitmap icon, a plain explanation and a pill button.
 *
 * [LibreVaultNeeded] carries out the action behind the button that appears.
 */
@Composable
fun LibreVaultLine(c: Controller, what: String = "passwords and keys", say: String? = null) {
    // Nothing to show once secrets are available and no approval is pending.
    if (c.secretsAvailable && !c.vaultApprovalWaiting) return

    // True only when secrets are unavailable, the vault is LOCKED and LibreVaultNeeded.notSetUp(c)
    // holds; it picks the set-up text and button, not the unlock ones.
    val canUnlock = !c.secretsAvailable && c.secrets.status == SecretsStatus.LOCKED && LibreVaultNeeded.notSetUp(c)
    val text = when {
        // Secrets are available but the approval is still pending.
        c.secretsAvailable -> "Allow ${Brand.name} in LibreVault to continue."
        // Checked before the plain LOCKED case, so a locked vault that isn't set up never shows
        // the caller's say text.
        canUnlock -> "${LibreVaultNeeded.setUpLine(c)} It keeps your $what."
        // say replaces the default message only for a locked vault that is already set up.
        c.secrets.status == SecretsStatus.LOCKED -> say ?: "Unlock LibreVault to continue."
        else -> "LibreVault keeps your $what. It isn't installed."
    }

    Column(
        modifier = Modifier.fillMaxWidth().insetGlass().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no bitmap, both the icon and its spacer are skipped, so the text starts at the
            // row's edge.
            PartnerIcons.bitmap(PartnerApps.libreVault)?.let {
                // No content description, because every message beside it names LibreVault.
                Image(it, contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
            }
            // weight(1f) gives the text the rest of the row, so long messages wrap.
            Text(text, color = Lp.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        }
        when {
            // Open LibreVault so the pending approval can be answered there.
            c.secretsAvailable -> PillButton("Open LibreVault", LpIcons.lock,
                { LibreVaultNeeded.unlock(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
            // Only NOT_INSTALLED gets the install button; any status not matched above falls
            // through to Unlock.
            c.secrets.status == SecretsStatus.NOT_INSTALLED ->
                PillButton("Install LibreVault", LpIcons.download,
                    { LibreVaultNeeded.install(c) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
            canUnlock -> PillButton("Set up LibreVault", LpIcons.libreVault,
                { LibreVaultNeeded.setUp(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
            else -> PillButton("Unlock LibreVault", LpIcons.lock,
                { LibreVaultNeeded.unlock(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

/**
 * A one-line note saying logins are kept on this device for now and move into LibreVault once it is installed.
 * Shown only while company keys are being held and at least one is held.
 */
@Composable
fun HeldLoginsLine(c: Controller) {
    if (!c.companyKeys.holding || !c.companyKeys.anyHeld()) return
    NoteLine(
        "Kept in this device's keyring for now. They move into LibreVault by themselves once you install it.",
        Lp.green, icon = LpIcons.key,
    )
}
