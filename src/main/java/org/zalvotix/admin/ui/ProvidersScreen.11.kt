package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import java.util.LinkedHashMap
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderJob
import org.zalvotix.admin.provider.ProviderLevel

// Found rows: each company is added once, keyed by its lower-cased id (or its name
// when it has none), and never when it is already linked. It counts as jobless when
// the catalogue does not know it, when it is only a window entry, or when it is built
// for none of servers, domains and DNS.
private fun foundCompaniesAdd(
    linked: Set<String>,
    out: LinkedHashMap<String, FoundRow>,
    id: String?,
    name: String,
    line: String,
) {
    // Prefers the id over the name; lower-casing makes keys differ only by case collapse, so
    // linked must hold lower-cased keys too.
    val key = (id ?: name).lowercase()
    // The first row for a key wins and keeps its insertion position; later duplicates are dropped.
    if (key in linked || out.containsKey(key)) return
    // Matched by the id as given, not the lower-cased key; with no id, info is null and the row is
    // jobless.
    val info = id?.let { wanted -> ProviderCatalogue.all.firstOrNull { it.id == wanted } }
    // && binds tighter than ||, so the three builtFor checks form one group.
    out[key] = FoundRow(
        id,
        name,
        line,
        info == null
                || info.level == ProviderLevel.WINDOW
                || !info.builtFor(ProviderJob.SERVERS)
                && !info.builtFor(ProviderJob.DOMAINS) && !info.builtFor(ProviderJob.DNS),
    )
}

// Picking a job in the add list switches the companies tab to it.
private fun selectCompaniesTab(job: ProviderJob) {
    CompaniesNav.tab = job
}

// Leaves the replace flow: the draft goes back to editing, and the user returns to
// the doors while the installer runs, otherwise one screen back.
private fun leaveReplacing(hub: ProviderHub, c: Controller, replacing: MutableState<Boolean>) {
    replacing.value = false
    hub.phase = DraftPhase.EDITING
    if (c.installer.active) {
        c.screen = Screen.Doors
    } else {
        c.goBack()
    }
}

// The confirmed disconnect: closes the dialog, drops the connection and ends replacing.
private fun confirmDisconnect(
    hub: ProviderHub,
    id: String,
    confirm: MutableState<Boolean>,
    replacing: MutableState<Boolean>,
) {
    confirm.value = false
    hub.disconnect(id)
    replacing.value = false
}
