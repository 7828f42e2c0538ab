package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.transfer.Transfer

private fun notificationsCustomValue(custom: MutableState<Boolean>) = custom.value

/**
 * Assigning to a MutableState schedules recomposition of every composable that read it, even when
 * the new value equals the old one.
 */
private fun setNotificationsCustomValue(custom: MutableState<Boolean>, value: Boolean) {
    custom.value = value
}

/**
 * Produces one "label: hint" line per kind, in iteration order, joined by newlines with no
 * trailing newline. An empty collection yields an empty string.
 */
private fun Collection<AlertKind>.alertHints() =
    joinToString("\n") { "${it.label}: ${it.hint}" }

private fun backupExportingValue(exporting: MutableState<Boolean>) = exporting.value

private fun setBackupExportingValue(exporting: MutableState<Boolean>, value: Boolean) {
    exporting.value = value
}

private fun backupImportingValue(importing: MutableState<Transfer.Parsed?>) = importing.value

/**
 * Null is an accepted value and clears the held result.
 */
private fun setBackupImportingValue(importing: MutableState<Transfer.Parsed?>, value: Transfer.Parsed?) {
    importing.value = value
}

private fun aboutReadValue(read: MutableState<Promise>) = read.value

private fun setAboutReadValue(read: MutableState<Promise>, value: Promise) {
    read.value = value
}

private fun aboutTermsValue(terms: MutableState<Boolean>) = terms.value

private fun setAboutTermsValue(terms: MutableState<Boolean>, value: Boolean) {
    terms.value = value
}

private fun appearanceColourValue(colour: MutableState<Boolean>) = colour.value

private fun setAppearanceColourValue(colour: MutableState<Boolean>, value: Boolean) {
    colour.value = value
}

private fun appearancePortalValue(portal: MutableState<Boolean>) = portal.value

private fun setAppearancePortalValue(portal: MutableState<Boolean>, value: Boolean) {
    portal.value = value
}
