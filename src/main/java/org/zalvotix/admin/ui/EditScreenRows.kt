/*
 * Builds the five summary rows of the server edit screen from Compose state held by the caller.
 * Each row shows one setting in a short line, with fallback text when fields are blank. Tapping a
 * row writes a key such as "signin" or "unlock" into the shared sheet state, and the caller opens
 * the matching sheet. Only the sheet state is written here; every other state holder is read.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.model.ProviderType

/** Summary rows of the edit screen; each row opens its own sheet. */
internal class EditScreenRows(
    private val useAlias: MutableState<Boolean>,
    private val alias: MutableState<String>,
    private val user: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val sheet: MutableState<String>,
    private val unlockMode: MutableIntState,
    private val uAlias: MutableState<String>,
    private val uHost: MutableState<String>,
    private val uPort: MutableState<String>,
    private val pType: MutableState<ProviderType>,
    private val wakeMac: MutableState<String>,
    private val webUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        AutoRow(
            LpIcons.terminal,
            "Sign in",
            if (useAlias.value) {
                alias.value.ifBlank { "SSH alias" }
            } else {
                "${user.value.ifBlank { "root" }}@${host.value.ifBlank { "no address yet" }} " +
                    "\u00b7 ${port.value}"
            },
            true,
            { sheet.value = "signin" },
        )
        AutoRow(
            LpIcons.lock,
            "Disk unlock",
            when (unlockMode.intValue) {
                // Mode 1 shows the unlock alias and mode 2 shows the unlock host and port. Any
                // other value shows "Not set", yet the fourth argument is true for every nonzero
                // mode.
                1 -> uAlias.value.ifBlank { "SSH alias" }
                2 ->
                    "${uHost.value.ifBlank {
                        "no address yet"
                    }} \u00b7 ${uPort.value}"
                else -> "Not set"
            },
            unlockMode.intValue != 0,
            { sheet.value = "unlock" },
        )
        AutoRow(
            LpIcons.cloud,
            "Hosting company",
            when (pType.value) {
                // Every provider type except NONE, OVH and ALPHAVPS falls through to "Other".
                ProviderType.NONE -> "Not set"
                ProviderType.OVH -> "OVH"
                ProviderType.ALPHAVPS -> "AlphaVPS"
                else -> "Other"
            },
            pType.value != ProviderType.NONE,
            { sheet.value = "hosting" },
        )
        // The fourth argument is always false here, whatever the MAC holds.
        AutoRow(
            LpIcons.power,
            "Wake-on-LAN",
            wakeMac.value.ifBlank {
                "Off \u00b7 only for servers at home"
            },
            false,
            { sheet.value = "wake" },
        )
        // The fourth argument is true only while no address has been entered.
        AutoRow(
            LpIcons.link,
            "ZalvoTix address",
            webUrl.value.ifBlank { "Learned automatically" },
            webUrl.value.isBlank(),
            { sheet.value = "address" },
        )
    }
}
