package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server

fun portalSpec(p: Palette, pr: PortalPrefs): PortalSpec {
    var acc: Color
    var acc2: Color
    var blend: Float
    var bg0: Color
    var bg1: Color
    if (p.portalA != null) {
        acc = p.portalA
        // With no portalB, both accents are portalA.
        acc2 = p.portalB ?: p.portalA
        blend = p.portalMode
        bg0 = p.portalBg0 ?: p.bg1
        bg1 = p.portalBg1 ?: p.bg2
    } else {
        val h = Palette.hueOf(p.accent)
        acc = p.accent
        // The second accent sits 40 degrees of hue past the accent, e.g. hue 200 gives 240.
        acc2 = Palette.hsl(h + 40f, 0.85f, 0.68f)
        blend = 1f
        bg0 = Palette.hsl(h, 0.7f, 0.165f)
        bg1 = Palette.hsl(h, 0.68f, 0.29f)
    }
    if (pr.colors == "custom") {
        acc = Palette.parseHex(pr.color1) ?: acc
        // Without a parseable second colour, it is derived from acc here, which may already be the
        // custom first colour.
        acc2 = Palette.parseHex(pr.color2) ?: Palette.hsl(Palette.hueOf(acc) + 40f, 0.85f, 0.68f)
    }
    // The prefs' blend overrides the palette; any other value keeps portalMode or the default 1f.
    blend = when (pr.blend) {
        "single" -> 0f
        "radial" -> 1f
        "drift" -> 4f
        else -> blend
    }
    return PortalSpec(acc, acc2, blend, pr.speed, bg0, bg1)
}

// Runs `content` with the server's palette as Look.scoped, or with no scoped palette when
// the settings ask for app colours. With `page = true` the palette is also set as
// Look.page, stays scoped after `content` returns, and is released from Look when the
// page leaves composition; otherwise the previous scoped palette is restored.
@Composable
fun ServerLook(c: Controller, s: Server, page: Boolean = false, content: @Composable () -> Unit) {
    // Rebuilt only when the paired theme changes.
    val palette = remember(s.paired?.theme) { Palette.forServer(s.paired?.theme) }
    val active = if (c.settings.serverColours == "app") null else palette
    if (page) Look.page = active
    if (active == null) {
        val prev = Look.scoped
        Look.scoped = null
        content()
        if (!page) Look.scoped = prev
        return
    }
    // Keyed on active, so a changed palette releases the old one from Look.
    if (page) DisposableEffect(active) { onDispose { Look.release(active) } }
    val prev = Look.scoped
    Look.scoped = active
    content()
    if (!page) Look.scoped = prev
}

// BoxWithConstraints runs its content later than the caller, so the caller's scoped
// palette is captured here and reapplied around the content, then restored.
@Composable
fun LookBoxWithConstraints(
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val sc = Look.scoped
    BoxWithConstraints(modifier) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

// A Dialog is composed outside the caller's tree, so its content runs with the
// caller's scoped palette (sc). While it is shown it counts as an open overlay.
@Composable
fun LookDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    val sc = Look.scoped
    // Keyed on Unit, so the count rises once per shown dialog, not per recomposition.
    DisposableEffect(Unit) {
        OpenOverlays.count++
        onDispose { OpenOverlays.count-- }
    }
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}
