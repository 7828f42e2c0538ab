package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.BackupLinksRun
import org.zalvotix.admin.app.Controller

// State accessors for the pages' remembered values, and a helper that starts the backup link run
// in the controller's scope.

private fun readTicked(ticked: MutableState<Set<String>>): Set<String> =
    ticked.value

/**
 * Assigning the value is what notifies readers of this state.
 */
private fun writeTicked(ticked: MutableState<Set<String>>, set: Set<String>) {
    ticked.value = set
}

private fun readStarted(started: MutableState<Boolean>): Boolean =
    started.value

private fun writeStarted(started: MutableState<Boolean>, value: Boolean) {
    started.value = value
}

/**
 * Returns without waiting for the run; it lives in the controller's scope, so its lifetime and
 * failures follow that scope, not the caller's.
 */
private fun startBackupLinks(c: Controller, run: BackupLinksRun) {
    c.scope.launch { run.run() }
}

private fun readHidden(hidden: MutableState<Set<String>>): Set<String> = hidden.value

private fun writeHidden(hidden: MutableState<Set<String>>, set: Set<String>) {
    hidden.value = set
}
