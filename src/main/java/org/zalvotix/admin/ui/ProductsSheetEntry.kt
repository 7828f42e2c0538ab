package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ProductInfo
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

// One product row inside the Products sheet: tinted logo, the product title,
// and its status line. When an update is waiting, the Update button closes the
// sheet and opens the update dialog for this server.
@Composable
internal fun ColumnScope.ProductsSheetEntry(
    info: ProductInfo,
    close: () -> Unit,
    controller: Controller,
    server: Server,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 26dp logo centered in this 40dp box leaves 7dp on each side.
        Box(
            Modifier
                .size(40.dp)
                .iconBoxFill(productTint(info.product), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ProductLogo(info.product, 26.dp)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes all remaining width, pushing the button or check to the row's right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                info.product.title,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            // Only a waiting update turns amber; false and null share the muted color.
            Text(
                info.line(),
                style = MaterialTheme.typography.bodySmall,
                color = if (info.updateWaiting == true) Lp.amber else Lp.muted,
            )
        }
        // updateWaiting has three states: true shows the Update button, false the green check, and
        // null leaves the trailing slot empty.
        if (info.updateWaiting == true) {
            PillButton(
                text = "Update",
                icon = LpIcons.update,
                onClick = {
                    close()
                    controller.updateAll.showFor(server)
                    // If the update dialog isn't open yet, switch to Overview.
                    if (!controller.updateAll.open) controller.openSection(server, ServerSection.OVERVIEW)
                },
                modifier = Modifier,
                style = PillStyle.POSITIVE,
            )
        } else if (info.updateWaiting == false) {
            // Up to date: a green check icon.
            Icon(
                LpIcons.checkCircle,
                "Up to date",
                modifier = Modifier.size(20.dp),
                tint = Lp.green,
            )
        }
        // null = unknown: no status icon is shown.
    }
}
