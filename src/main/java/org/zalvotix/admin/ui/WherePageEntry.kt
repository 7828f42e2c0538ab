/*
 * Draws one rental option as a row: a logo, a text column, and a status mark at the end. The fits
 * flag has three states, and null means fit is unknown, so neither a fit label nor a reason is
 * shown. The picked state and fit are checked separately, so a picked option that is too small
 * still shows the hub's reason under its name.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.RentOption
import org.zalvotix.admin.app.ServerMoveHub

// One entry: logo, kind and name on one line, the size line, and whether it fits.
@Composable
internal fun ColumnScope.WherePageEntry(
    option: RentOption,
    on: Boolean,
    fits: Boolean?,
    hub: ServerMoveHub,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ProviderLogo(option.hostId, 36.dp, option.hostName)
        Spacer(Modifier.width(12.dp))
        // The weight(1f) column takes the width left over after the logo and marker, so long names
        // wrap or ellipsize instead of pushing the marker off the row.
        Column(Modifier.weight(1f)) {
            Text(
                "${option.kindWords} · ${option.name.breakable()}",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong, fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank size line adds no empty Text.
            option.remote.sizeLine().takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
            }
            // When it doesn't fit, show the hub's reason on the row.
            if (fits == false)
                // If rentReason returns null, no reason line is added.
                hub.rentReason(option)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Lp.amber, maxLines = 2)
                }
        }
        Spacer(Modifier.width(8.dp))
        // Branch order decides the marker: picked wins over fit. For example, on=true with
        // fits=false shows only the check. With on=false and fits=null, nothing is shown.
        when {
            on -> Icon(
                LpIcons.checkCircle, contentDescription = "Picked",
                modifier = Modifier.size(24.dp), tint = Lp.green,
            )
            fits == true -> Text(
                "Fits", style = MaterialTheme.typography.labelMedium, color = Lp.green,
            )
            fits == false -> Text(
                "Too small", style = MaterialTheme.typography.labelMedium, color = Lp.amber,
            )
        }
    }
}
