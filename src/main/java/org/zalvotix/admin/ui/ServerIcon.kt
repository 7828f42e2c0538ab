package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Hosting
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.ServerProducts
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.health.Dot
import org.zalvotix.admin.health.Glance

/** Provides the live [Controller] to [ServerIcon]. Without it (e.g. previews)
 *  the mark has no products, no badge and no tap. */
val LocalController: ProvidableCompositionLocal<Controller?> = staticCompositionLocalOf { null }

/** The hosted-by badge is only drawn when the mark is at least this big. */
val BadgeMin = 28.dp

/** Who runs the box this server lives on, or null if we can't tell.
 *
 *  The server's linked host company is used when set; otherwise the owner of
 *  the server's IP is looked up. */
fun hostedBy(c: Controller, s: Server): HostedBy? {
    // A linked host company takes precedence, so the IP owner lookup is skipped when one is set.
    // ServerIcon calls ensure under the same condition.
    val operator = Hosting.linkedOf(s)
    val network = if (operator != null) null
    else c.dnsWanted.ipOf(s)?.let { c.netOwners.known(it) }
    // What the "is this a machine at home?" check runs on: the hostname, then
    // the SSH target, then the host part of the web address.
    val host = s.host.takeIf { it.isNotBlank() }
        ?: Commands.sshTarget(s, c.hosts)?.first
        ?: s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')
    return Hosting.choose(operator, network, Hosting.atHome(host))
}

/** The icon mark for a server, with the hosted-by badge bottom-right when
 *  [size] is at least [BadgeMin].
 *
 *  Tapping runs [onTap]; without one, it opens the server's versions when
 *  [opensVersions] is set and a [Controller] is present. */
@Composable
fun ServerIcon(
    server: Server,
    size: Dp = 44.dp,
    onTap: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    opensVersions: Boolean = false,
    c: Controller? = LocalController.current,
) {
    // Without a controller the list is empty and the fallback icon is drawn.
    val products = c?.let { ServerProducts.productsOf(it, server).map { p -> p.product } }
        ?: emptyList()
    // Small marks never show the badge, so they skip the hosted-by lookup altogether.
    val company = if (c != null && size >= BadgeMin) hostedBy(c, server) else null
    // Look up the owner of the server's IP once per address; skipped for a
    // server with a linked host company.
    if (c != null && size >= BadgeMin && Hosting.linkedOf(server) == null) {
        val ip = c.dnsWanted.ipOf(server)
        // Keyed on the address, so the owner lookup restarts only when the IP changes. A null IP
        // starts nothing. The effect is cancelled if the mark drops below BadgeMin or a host
        // company gets linked.
        LaunchedEffect(ip) { ip?.let { c.netOwners.ensure(c, it, server.name) } }
    }
    // An explicit onTap wins even when opensVersions is set. With neither, the mark is not
    // clickable.
    val tap = onTap ?: if (opensVersions && c != null) ({ c.versionsFor = server.id }) else null
    ServerMark(
        products = products,
        size = size,
        hosted = company,
        modifier = modifier,
        fallback = iconOf(server.icon),
        fallbackTint = colourOf(server.colour),
        name = server.name,
        tap = tap,
    )
}

/** The icon mark for a server: its products' mark (or [fallback]), with the
 *  hosted-by badge when [size] is at least [BadgeMin]. [tap] makes the mark a
 *  button. */
@Composable
fun ServerMark(
    products: List<Product>,
    size: Dp = 44.dp,
    hosted: HostedBy? = null,
    modifier: Modifier = Modifier,
    fallback: ImageVector = LpIcons.server,
    fallbackTint: Color = Lp.cyan,
    name: String = "",
    tap: (() -> Unit)? = null,
) {
    // The badge needs room to read, so it is dropped below [BadgeMin].
    val reason = if (size >= BadgeMin) hosted else null

    // The tap target is clipped to the mark's rounded shape.
    val shape = RoundedCornerShape(size / 3.4f)
    val say = reason?.let {
        if (it.how == HostedBy.How.HOME) "at home" else it.company?.let { co -> "hosted by ${co.name}" }
    }

    Box(
        modifier = modifier
            .size(size)
            .semantics {
                // For example, "web1" at home reads "web1, at home". An empty name gives just "at
                // home", with no leading comma.
                contentDescription = name + (if (say != null) (if (name.isEmpty()) "" else ", ") + say else "")
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The click goes on the mark only, not the outer Box. Clipping comes first so the ripple
        // and hit area follow the rounded corners.
        val tapMod = if (tap != null) Modifier.clip(shape).clickable(
            onClickLabel = if (name.isEmpty()) "What runs on it" else "What runs on $name",
            role = Role.Button,
            onClick = tap,
        ) else Modifier

        ProductMark(
            products = products,
            fallback = fallback,
            fallbackTint = fallbackTint,
            size = size,
            modifier = tapMod,
        )

        // Hosted-by badge, bottom-right, offset partly outside the mark.
        if (reason != null) {
            // At the default 44dp the disc is about 20.2dp, offset 4.4dp right and down. At 28dp,
            // 12.9dp is raised to the 14dp floor.
            HostBadge(
                h = reason,
                size = (size * 0.46f).coerceAtLeast(14.dp),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = size * 0.1f, y = size * 0.1f),
            )
        }
    }
}

/** The hosted-by badge disc: a home icon for a server at home, the provider's
 *  logo when one is known, else the company's letters on its colour. Draws
 *  nothing for a company-less badge that isn't at home. */
@Composable
fun HostBadge(h: HostedBy, size: Dp, modifier: Modifier = Modifier) {
    // A ring in the card colour separates the disc from the mark under it;
    // scaled to the disc and at least 1.5dp wide.
    val rim = Modifier.border((size / 9f).coerceAtLeast(1.5.dp), Look.palette.card2, CircleShape)

    // Home is checked first because a home badge needs no company.
    if (h.how == HostedBy.How.HOME) {
        // At home: a home icon on a blue disc.
        Box(
            modifier = modifier.size(size).clip(CircleShape).background(Color(0xFF1F8FE0))
                .then(rim),
            contentAlignment = Alignment.Center,
        ) {
            Icon(LpIcons.home, null, Modifier.size(size * 0.58f), Color.White)
        }
        return
    }

    // Without a company there is nothing to show, so no badge is drawn.
    val company = h.company ?: return
    // The logo is keyed on the company id, or its name when it has none.
    val key = company.id ?: company.name
    // The logo lookup reruns only when the key changes, not on every recomposition.
    val logo = remember(key) { ProviderLogos.find(key) }
    if (logo != null) {
        // The provider's logo on its own tile colour.
        Box(
            modifier = modifier.size(size).clip(CircleShape).background(logo.tile).then(rim),
            contentAlignment = Alignment.Center,
        ) {
            LogoMark(logo, size)
        }
        return
    }

    // No logo: the company's letters on its colour.
    val (letters, colour) = remember(key) { ProviderLogos.badge(company.name) }
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(colour).then(rim),
        contentAlignment = Alignment.Center,
    ) {
        // The size is converted from dp to sp, e.g. 20.2dp gives about 8.5sp. Unlike the disc, the
        // text also scales with the user's font size. Because of this, maxLines keeps the letters
        // on one line.
        Text(
            letters,
            color = Color.White,
            fontSize = (size * 0.42f).value.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** [ServerIcon] at [size] with the server's state dot (see [Glance.dot]) on its top-right corner. */
@Composable
fun ServerIconDot(c: Controller, s: Server, size: Dp) {
    val dot = Glance.dot(c.reach[s.id], c.health.light(s.id), c.attention(s.id).isNotEmpty()).first
    val tint = when (dot) {
        Dot.OK -> Lp.green
        Dot.WARN -> Lp.amber
        Dot.DOWN -> Lp.red
        Dot.WAITING -> Lp.cyan
        Dot.UNKNOWN -> Lp.faint
    }
    Box {
        ServerIcon(s, size, c = c)
        Box(
            Modifier.align(Alignment.TopEnd).size(size / 4).clip(CircleShape)
                .border(2.dp, Lp.night, CircleShape).background(tint),
        )
    }
}
