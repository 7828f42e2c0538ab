package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.model.Server

/** Einträge anwenden; Ergebnis als Fehlertext setzen, danach busy zurücksetzen */
suspend fun applyWantedRecords(hub: DnsWantedHub, server: Server, err: MutableState<String>, busy: MutableState<Boolean>) {
    // Null from apply becomes empty error text; busy resets only after apply returns.
    err.value = hub.apply(server).orEmpty(); busy.value = false
}
