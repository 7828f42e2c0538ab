package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.model.Server

/** Einträge prüfen; Ergebnis als Fehlertext setzen, danach busy zurücksetzen */
suspend fun checkWantedRecords(hub: DnsWantedHub, server: Server, err: MutableState<String>, busy: MutableState<Boolean>) {
    // A null result clears the error text; busy drops only once check returns.
    err.value = hub.check(server).orEmpty(); busy.value = false
}
