package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NotifyPreset
import org.zalvotix.admin.app.SERVER_ALERTS
import org.zalvotix.admin.status.AlertKind

// The notifications page: the master switch, the preset picker and the test action,
// followed by the alert kinds in groups.
@Composable
fun NotificationsPage(c: Controller) {
    val event = AlertKind.values()
    // Counts kinds whose key is absent from the off-list; keys matching no kind are ignored. With
    // 10 kinds and 3 off this reads "7 of 10 kinds".
    val size = event.count { !c.settings.notifyOff.contains(it.key) }
    // Remembered so that picking the custom preset sticks even when the off-list still equals a
    // named preset; it starts as custom only when the saved list matches none.
    var custom by remember {
        mutableStateOf(NotifyPreset.of(c.settings.notifyOff) == NotifyPreset.CUSTOM)
    }
    val current = if (custom) NotifyPreset.CUSTOM else NotifyPreset.of(c.settings.notifyOff)

    RowsCard {
        SwitchRow(
            LpIcons.bell,
            "Show notifications",
            if (c.settings.notifications) {
                "On · " + if (size == event.size) "all ${event.size} kinds" else "$size of ${event.size} kinds"
            } else {
                "Off · you won't hear about anything"
            },
            c.settings.notifications,
            { c.updateSettings(c.settings.copy(notifications = it)) },
        )
        if (c.settings.notifications) {
            PickRow(
                LpIcons.list,
                "Tell me about",
                "Pick what is worth a buzz",
                NotifyPreset.values().map { option ->
                    PickOption(
                        option,
                        option.label,
                        when (option) {
                            NotifyPreset.EVERYTHING -> LpIcons.bell
                            NotifyPreset.PROBLEMS -> LpIcons.alert
                            NotifyPreset.NOW -> LpIcons.bolt
                            NotifyPreset.CUSTOM -> LpIcons.sliders
                        },
                        option.line,
                    )
                },
                current,
                { option ->
                    val newOff = option.off()
                    // A preset without its own list switches to custom picking
                    custom = newOff == null
                    // Custom leaves the saved off-list as it is; only a preset with its own list
                    // replaces it.
                    if (newOff != null) c.updateSettings(c.settings.copy(notifyOff = newOff))
                },
            )
            ActionRow(
                LpIcons.bell,
                "Send a test",
                "See how an alert looks on this device",
                "Send",
                LpIcons.bell,
                { c.testNotification() },
                available = c.p.notifier.available,
            )
        }
    }
    if (c.settings.notifications) {
        // The second group takes every kind outside SERVER_ALERTS, so each remaining kind gets a
        // switch.
        val groups = listOf(
            Triple("Servers", LpIcons.server, SERVER_ALERTS),
            Triple("Apps and security", LpIcons.shield, event.filter { !SERVER_ALERTS.contains(it) }),
        )
        for ((title, icon, group) in groups) {
            val groupOn = group.count { !c.settings.notifyOff.contains(it.key) }
            // Keying on custom rebuilds each group when custom picking is toggled, so state
            // remembered inside OpenGroup starts over.
            key(title, custom) {
                OpenGroup(icon, "$title · $groupOn of ${group.size} on") {
                    for (kind in group) {
                        val on = !c.settings.notifyOff.contains(kind.key)
                        // Turning a kind off appends its key and dedupes the list, so flipping the
                        // same switch off twice still stores the key once.
                        SwitchRow(
                            alertIcon(kind),
                            kind.label,
                            null,
                            on,
                            { value ->
                                c.updateSettings(
                                    c.settings.copy(
                                        notifyOff = if (value) c.settings.notifyOff - kind.key else (c.settings.notifyOff + kind.key).distinct(),
                                    ),
                                )
                            },
                            tint = if (on) Lp.cyan else Lp.faint,
                        )
                    }
                }
            }
        }
    }
}
