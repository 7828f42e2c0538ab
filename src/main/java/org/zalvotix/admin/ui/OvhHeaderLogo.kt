package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The logo is left out while the screen is shown inside the guide.
@Composable
internal fun RowScope.OvhHeaderLogo(inGuide: Boolean) {
    if (!inGuide) {
        ProviderLogo(key = "ovh", size = 36.dp)
        // The gap belongs to the logo, so in the guide the title starts with no space before it.
        Spacer(Modifier.width(12.dp))
    }
}
