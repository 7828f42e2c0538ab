package org.zalvotix.admin.app

/** One record of a zone document. */
class ZoneRecord(
    val owner: String?,
    val name: String,
    val type: String,
    val values: List<String>,
    val state: String,
    val required: Boolean?,
    val why: String?,
    val liveValues: List<String>,
    val lastError: String?,
) {
    /** Section heading, chosen by the record's owner. */
    val group: String
        get() = when (owner) {
            "zalvotix" -> "ZalvoTix"
            // Only a null owner lands here. Any other owner string, even an empty one, goes to App
            // records.
            null -> "Your own records"
            else -> "App records"
        }

    /** Fully-qualified name within [zone]; `@` stands for the zone itself. */
    fun fqdn(zone: String): String = if (name == "@") zone else "$name.$zone"
}
