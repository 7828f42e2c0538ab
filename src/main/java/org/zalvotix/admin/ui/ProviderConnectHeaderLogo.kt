package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.provider.ProviderInfo

// Logo cell of the provider connection header: nothing for the "any-vps"
// provider, otherwise the provider's logo followed by a gap.
internal class ProviderConnectHeaderLogo(private val info: ProviderInfo, private val id: String) {
    @Composable
    fun RowScope.Content() {
        // The spacer sits inside the check, so the any-vps header gets neither a logo nor the 12dp
        // gap.
        if (info.id != "any-vps") {
            ProviderLogo(id, 36.dp, info.name)
            Spacer(Modifier.width(12.dp))
        }
    }
}
