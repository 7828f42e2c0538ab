package org.zalvotix.admin.vpn

/** Reads and writes the edition part of the hello. */
object EditionWire {

    /** The edition carried in [json], or null when it is blank or unreadable. */
    fun parse(json: String?): EditionInfo? {
        if (json.isNullOrBlank()) return null
        return try {
            EngineWire.json.decodeFromString(WithEdition.serializer(), json).edition
        } catch (e: Exception) {
            // Any decode failure yields null rather than throwing, so callers treat an unreadable
            // hello like one without an edition.
            null
        }
    }

    /** The hello carrying [info], or null when there is none. */
    fun hello(info: EditionInfo?): String? =
        info?.let { EngineWire.json.encodeToString(WithEdition.serializer(), WithEdition(it)) }
}
