package org.zalvotix.admin.vpn

/**
 * JSON encoding of link requests and replies, using the shared `EngineWire` Json.
 * The parse functions return null for null or malformed input.
 */
object LinkWire {
    fun request(r: LinkRequest): String = EngineWire.json.encodeToString(LinkRequest.serializer(), r)
    fun parseRequest(s: String?): LinkRequest? =
        s?.let {
            // Any decode exception, such as malformed JSON or a mistyped field, is reported as
            // null, the same as null input.
            try {
                EngineWire.json.decodeFromString(LinkRequest.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }

    fun reply(r: LinkReply): String = EngineWire.json.encodeToString(LinkReply.serializer(), r)
    fun parseReply(s: String?): LinkReply? =
        s?.let {
            // Same rule as parseRequest: any decode exception becomes null.
            try {
                EngineWire.json.decodeFromString(LinkReply.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
}
