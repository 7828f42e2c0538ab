/*
 * A labelled value row; its title adds any note after a dot.
 */
package org.zalvotix.admin.app

class DetailRow(val key: String, val label: String, val value: String, val note: String? = null, val youAreOn: Boolean = false) {
    val title: String get() = if (note == null) label else "$label · $note"
}
