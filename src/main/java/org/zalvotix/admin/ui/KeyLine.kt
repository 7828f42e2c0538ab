package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.KeyRole

/** One selectable line in the key list. */
class KeyLine(
    val fp: String,
    val icon: ImageVector,
    val name: String,
    val you: Boolean,
    val line: String,
    val replace: Boolean,
    val remove: Boolean,
    val unknown: Boolean,
    /** What this key is called — see [KeyRole]. */
    val role: KeyRole = KeyRole.OWN,
    /** An explicit tag for the line, with its colour. */
    val tag: Pair<String, Color>? = null,
    val rec: KeyRecord? = null,
    val device: String? = null,
    val belongs: String? = null,
    val purpose: String? = null,
    val held: String? = null,
    val rawLabel: String? = null,
) {
    /** Only YOURS and OWN keys can be edited. */
    val editable get() = role == KeyRole.YOURS || role == KeyRole.OWN
    /**
     * Copies every field but line, which becomes text; arguments are positional, so a new
     * constructor field must be added here in order.
     */
    fun withLine(text: String) = KeyLine(fp, icon, name, you, text, replace, remove, unknown, role, tag, rec, device, belongs, purpose, held, rawLabel)
}
