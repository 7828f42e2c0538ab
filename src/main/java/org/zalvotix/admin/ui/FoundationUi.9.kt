package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.model.Server


@Composable
fun KeptKeysCard(c: Controller, s: org.zalvotix.admin.model.Server, what: String) {
    c.secretsRev // read so the card recomposes when the secrets change
    val sub = when {
        // Without secrets nothing can be counted, so the vault status line replaces both other
        // summaries.
        !c.secretsAvailable -> LibreVaultNeeded.line(c.secrets.status)
        what == "keys" -> listOfNotNull(
            if (c.enroll.serverKey(s) != null) "Server key kept" else "No server key kept",
            if (c.enroll.enrolledOn(s)) "this device enrolled" else null
        ).joinToString(" · ")
        else -> {
            val mine = c.devices.devicesOf(s)
            // An empty list is handled first, so the counts below never read "0 of 0".
            if (mine.isEmpty()) "No VPN configs of yours"
            else {
                val kept = mine.count { c.devices.privateKey(it) != null }
                if (kept == mine.size) "${mine.size} made here · kept on this device"
                else "$kept of ${mine.size} made here"
            }
        }
    }
    NavCard(LpIcons.lock, "Keys and configs", sub) { c.openSection(s, ServerSection.KEYS) }
}

private fun readFoundationPageNote(note: MutableState<String>): String = (note).value

private fun writeFoundationPageNote(note: MutableState<String>, value: String) {
    note.value = (value)
}

private fun foundationPageNoteChanged(note: MutableState<String>, it: String) {
    writeFoundationPageNote(note, it)
}

private fun accessServerKeysTitle(c: Controller, it: AccessPart): CharSequence {
    // Only the first character is lowercased; the rest of the title stays as it is.
    return accessLook(c, it.key).title.replaceFirstChar { ch -> ch.lowercase() }
}

private fun readEditing(editing: MutableState<String>): String = (editing).value

private fun writeEditing(editing: MutableState<String>, value: String) {
    editing.value = (value)
}

private fun readReference_unknown(unknownFp: MutableState<String>): String = (unknownFp).value

private fun writeReference_unknown(unknownFp: MutableState<String>, value: String) {
    unknownFp.value = (value)
}

private fun readRemove(removeFp: MutableState<String?>): String? = (removeFp).value

private fun writeRemove(removeFp: MutableState<String?>, value: String?) {
    removeFp.value = (value)
}

/**
 * The checks run in order. This device's own key wins over the comment marker, then an enrolled
 * device's name, then the key comment. If the comment is blank, the first 24 characters of the
 * fingerprint are used.
 */
private fun keyName(meFp: String, c: Controller, k: KeyRecord): String = when {
    k.fp == meFp -> "This " + here(c)
    // keys with this comment were made by the old desktop app
    k.comment.contains("libreadmin-key", ignoreCase = true) -> "Old desktop app key"
    else -> c.settings.enrolled.firstOrNull { it.sshFp == k.fp }?.name
        ?: k.comment.ifBlank { k.fp.take(24) }
}

/**
 * Each place like "server:abc:root" yields the id "abc". Since the prefix holds a colon, index 1
 * always exists. Duplicate ids count once, and ids with no matching server are dropped.
 */
private fun serversFor(c: Controller, k: KeyRecord): List<org.zalvotix.admin.model.Server> =
    k.places.filter { it.startsWith("server:") }
        .map { it.split(':')[1] }
        .distinct()
        .mapNotNull { id -> c.servers.firstOrNull { s -> s.id == id } }

private fun keyName_p1(it: org.zalvotix.admin.model.Server): CharSequence = it.name

private fun keyName_p2(it: org.zalvotix.admin.model.Server): CharSequence = it.name

/**
 * The pending removal is cleared before the coroutine starts, so the state never holds a
 * fingerprint that is already being removed.
 */
private fun keyName_p3(c: Controller, removeFp: MutableState<String?>, where: List<org.zalvotix.admin.model.Server>, fp: String) {
    writeRemove(removeFp, null)
    c.scope.launch { removeKeyFromServers(where, c, fp) }
}

private fun readAuto_cls(cls: MutableState<KeyClass>): KeyClass = (cls).value

private fun writeAuto_cls(cls: MutableState<KeyClass>, value: KeyClass) {
    cls.value = (value)
}

private fun readPurpose(purpose: MutableState<String>): String = (purpose).value

private fun writePurpose(purpose: MutableState<String>, value: String) {
    purpose.value = (value)
}

private fun readErr(err: MutableState<String>): String = (err).value

private fun writeErr(err: MutableState<String>, value: String) {
    err.value = (value)
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = (busy).value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = (value)
}
