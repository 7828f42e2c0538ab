package org.zalvotix.admin.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

/** Settings → Appearance. */
@Composable
fun AppearancePage(c: Controller) {
    val s = c.settings
    // Any device kind other than "android" counts as the computer here, including an unknown kind.
    val isDesktop = c.p.device.kind != "android"
    var openColour by remember { mutableStateOf(false) }
    var openPortal by remember { mutableStateOf(false) }

    // Only the exact preset id "server" means following the server's theme.
    val followSet = s.themePreset == "server"
    val ownSet = s.themeAccent != null

    // The selected preset for the picker. When your own colour is set the preset is
    // shown as not selected.
    val presetPalette = Palette.presets.firstOrNull { it.id == Look.palette.id } ?: Palette.NIGHT

    // One picker for the whole theme choice: your own colour is another option in the
    // same list once it is set. On the computer the options carry swatches.
    val themeOptions = Palette.presets.map { p ->
        PickOption(p.id, p.name, LpIcons.appearance,
            lead = if (isDesktop) ({ Swatch(p, 36.dp) }) else null, group = p.group)
    } + if (ownSet) listOf(PickOption(
        "custom", "Your own colour", LpIcons.appearance, group = "Custom")) else emptyList()

    // Own colour is checked first, so it wins over a stored "server" preset for both this subtitle
    // and the follow switch.
    val themeSub = when {
        ownSet -> "Your colour"
        followSet -> "Follows your server"
        else -> presetPalette.name
    }
    LpCard { CardTitle(LpIcons.appearance, "Theme", themeSub)
        // Picking a preset clears your own colour.
        PickRow(LpIcons.appearance, "Theme",
            "Dark, black or light",
            options = themeOptions,
            current = if (ownSet) "custom" else presetPalette.id,
            onPick = { id ->
                if (id != "custom") s.copy(themePreset = Palette.byId(id)?.id ?: return@PickRow, themeAccent = null).also(c::updateSettings)
            })
        // The palette of your first server, or the night palette when there is none.
        val followSource = Look.followSource
        // No follow source, or one that yields no palette, falls back to the night palette, so the
        // label always names a palette.
        val followPalette = Palette.forServer(followSource?.invoke()) ?: Palette.NIGHT
        // Both branches clear your own colour. Turning the switch off stores the preset id that
        // Look.palette currently shows, so the theme stays on that preset.
        SwitchRow(LpIcons.globe, "Follow my server",
            "Wear the theme of your first server (${followPalette.name})",
            followSet && !ownSet,
            { on ->
                c.updateSettings(
                    if (on) s.copy(themePreset = "server", themeAccent = null)
                    else s.copy(themePreset = presetPalette.id, themeAccent = null)
                )
            })
        // The "custom" option is only in the picker once a colour is set, so until then this row
        // is the only way to choose one.
        NavRow(LpIcons.appearance, "Your own colour", "Pick a colour instead", { openColour = true })
    }
    LpCard { CardTitle(LpIcons.list, "Server list",
        when (s.groupBy) { "role" -> "Grouped by what they do"; else -> "Grouped the way you named them" }); HorizontalDivider()
        PickRow(LpIcons.list, "Group servers", "How the list is arranged",
            listOf(PickOption("role", "By what they do", LpIcons.server),
                   PickOption("mine", "My own groups", LpIcons.folder)),
            current = s.groupBy, onPick = { c.updateSettings(s.copy(groupBy = it)) })
        // Whose colours a server wears: its own ("server") or this app's ("app").
        PickRow(LpIcons.appearance, "Server colours",
            "Whose colours a server wears",
            listOf(PickOption("server", "Each server's own", LpIcons.server),
                   PickOption("app", "This app's", LpIcons.appearance)),
            current = if (s.serverColours == "app") "app" else "server",
            onPick = { c.updateSettings(s.copy(serverColours = it)) })
    }
    // Only the computer shows the size setting.
    if (isDesktop) LpCard { CardTitle(LpIcons.search, "Size",
        "${(s.uiScale * 100).toInt()}%"); HorizontalDivider()
        // Labels are the scale times 100, truncated: 1.25 shows as "125%", and a stored 1.3 shows
        // as "130%" in the card title.
        val sizes = listOf(1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        val options = sizes.map { v -> PickOption(v, "${(v * 100).toInt()}%", LpIcons.search) }
        // Select the first listed size within 0.05 of the current scale, or 100% when
        // none is. Only the display changes; the stored scale is untouched until the
        // person actually picks.
        PickRow(LpIcons.search, "Size of everything", "Make everything bigger to read from further away",
            options, current = sizes.firstOrNull { kotlin.math.abs(s.uiScale - it) < 0.05f } ?: 1f,
            onPick = c::setZoom)
    }
    // The effects and developer options sit together in one group.
    OpenGroup(LpIcons.bolt, "Effects and developer") {
        // Any stored value other than "still" or "animated" is shown as "None" but stays stored
        // until a pick is made.
        PickRow(LpIcons.appearance, "Background", "Lines behind the app",
            listOf(PickOption("none", "None", LpIcons.x),
                   PickOption("still", "Still", LpIcons.clock),
                   PickOption("animated", "Animated", LpIcons.update)),
            current = if (s.background == "still" || s.background == "animated") s.background else "none",
            onPick = { c.updateSettings(s.copy(background = it)) })
        NavRow(LpIcons.update, "Portal", "Colours, blend and speed", { openPortal = true })
        // Changing the switch also marks the start-up animation as set by the person.
        SwitchRow(LpIcons.update, "Start-up animation", "The short portal when the app opens",
            s.startupAnimation,
            { c.updateSettings(s.copy(startupAnimation = it, startupAnimationSet = true)) })
        // The in-page inspector switch shows only on phone or tablet, not on the computer.
        if (!isDesktop) SwitchRow(LpIcons.code, "Inspect in-app pages",
            "For fixing problems: lets a computer paired by cable or Wi-Fi debugging look at the page",
            s.inspectPages,
            { c.updateSettings(s.copy(inspectPages = it)) })
        // Testing switch: lists companies that have not been tried yet.
        SwitchRow(LpIcons.code, "Show companies not tried yet",
            "For testing. They appear in the lists; expect rough edges",
            s.previewProviders,
            { c.providers.setPreviews(it) })
    }

    // The open flags are remembered, so a sheet stays open while settings change underneath it.
    if (openColour) LpSheet("Your own colour", "Pick a colour instead of a theme",
        onClose = { openColour = false }, icon = LpIcons.appearance) { OwnColour(c) }
    if (openPortal) LpSheet("Portal", "Colours, blend and speed",
        onClose = { openPortal = false }, icon = LpIcons.update) {
        // Cards inside this sheet are drawn flat.
        CompositionLocalProvider(LocalFlatCards provides true) { PortalCard(c) }
    }
}
