package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.linkHosting
import org.zalvotix.admin.model.Server

fun ovhLinkNeeded(c: Controller, s: Server, serverLinked: Boolean) = when {
    // Servers the ovh helper recognises use its own linkNeeded flag and ignore serverLinked.
    c.ovh.isOvh(s) -> c.ovh.linkNeeded
    else -> when (c.ovh.state) {
        // In these states the result is false whatever serverLinked is; any other state falls back
        // to the server's own linked flag.
        OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED, OvhState.KEY_ELSEWHERE,
        OvhState.CHECKING, OvhState.UNREACHABLE -> false
        else -> !serverLinked
    }
}

/** True when this server's hosting company can be linked, but the server isn't linked yet. */
fun linkNeeded(c: Controller, s: Server): Boolean {
    val h = c.hostingOf(s)
    val co = h.company ?: return false
    val id = co.id ?: return false
    // This one company id has its own check; every other id needs CompanyLinks.canLink and no
    // existing link.
    return if (id == "ovh") ovhLinkNeeded(c, s, h.linked)
    else CompanyLinks.canLink(id) && !h.linked
}

/** The "you can link this server" prompt. Nothing if the banner was dismissed or no link is needed. */
@Composable
fun LinkCompanyBanner(c: Controller, s: Server) {
    // Once a server's id is in linkBannerOff, the banner stays hidden for that server.
    if (s.id in c.settings.linkBannerOff || !linkNeeded(c, s)) return
    val co = c.hostingOf(s).company ?: return
    val id = co.id ?: return
    val isOvh = c.ovh.isOvh(s)
    // Keyed on c and s, so the click lambda is rebuilt only when the controller or server changes.
    val open = remember(c, s) { { c.linkHosting(s) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(id, 30.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left over after the logo and buttons.
        Column(Modifier.weight(1f)) {
            Text(
                "Link your ${co.name} account",
                color = Lp.ink,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                "Restart, power and prices from here",
                color = Lp.muted,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Link", null, open, Modifier, PillStyle.POSITIVE, enabled = true)
        // The close glyph is drawn at size / 2.6, rounded to a whole number; a size of 26 gives
        // 10.
        TouchIconButton(
            onClick = remember(c, s) {
                {
                    c.updateSettings(
                        c.settings.copy(linkBannerOff = c.settings.linkBannerOff + s.id)
                    )
                }
            },
            icon = { tint, size -> Close(size = java.lang.Math.round(size / 2.6f).toFloat(), tint = tint) },
        )
    }
}
