package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.linkHosting
import org.zalvotix.admin.model.Server

/** The optional hook to link a server to its hosting company from the server overview;
 *  hidden once linked or when the company can't be linked. */
@Composable fun LinkCompanyRow(c: Controller, s: Server) = with(c) {
    val host = hostingOf(c, s)
    // No company or no company id means there is nothing to link, so no row is drawn.
    val co = host.company ?: return@with
    val companyId = co.id ?: return@with
    c.ovh.isOvh(s)
    // The "ovh" id skips the canLink check and leaves the linked flag to ovhLinkNeeded. Any other
    // id shows the row only if CompanyLinks allows it and it isn't linked yet.
    if (companyId == "ovh") {
        // OVH has its own check for whether linking is still needed.
        if (!ovhLinkNeeded(c, s, host.linked)) return@with
    } else {
        if (!CompanyLinks.canLink(companyId) || host.linked) return@with
    }
    LpCard(
        Modifier.clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Link ${co.name}", role = Role.Button) { linkHosting(c, s) },
    ) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(companyId, 30.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the leftover width, so the arrow stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Link ${co.name}", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), color = Lp.Ink, maxLines = 1)
                Text("Restart, power and prices from here · optional", style = MaterialTheme.typography.bodySmall, color = Lp.Faint, maxLines = 2)
            }
            Icon(LpIcons.ArrowRight, null, tint = Lp.Faint, modifier = Modifier.size(18.dp))
        }
    }
}

// True when the OS update result mentions a failure or an error.
fun osUpdateFailing(result: String?): Boolean {
        // A missing result counts as not failing.
        if (result == null) return false
        // Lowercased so "Update FAILED" and "Error" match too. The words are matched anywhere in
        // the text.
        val r = result.lowercase()
        return "fail" in r || "error" in r
    }
