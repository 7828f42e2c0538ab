package org.zalvotix.admin.vpn

/**
 * The control-socket wire layer.
 *
 * The request and the reply are each a single JSON line. [of] and [answer]
 * lift the engine's [EngineAnswer] to and from the wire shape with the
 * tunnel-permission bit folded in.
 *
 * Everything here is pure JSON over strings.
 */
object ControlWire {

    /** A request → one wire line. */
    fun request(r: ApplyRequest): String = EngineWire.json.encodeToString(ApplyRequest.serializer(), r)

    /** One wire line → a request, or null if it is not a well-formed request. */
    fun parseRequest(s: String?): ApplyRequest? {
        // A null line returns null before decoding, so callers handle end of input and a malformed
        // line with one null check.
        s ?: return null
        return try {
            // Any exception from decoding, such as malformed JSON or a missing required field, is
            // caught below and becomes null.
            EngineWire.json.decodeFromString(ApplyRequest.serializer(), s)
        } catch (e: Exception) {
            // A line that is not a request is ignored, not acted on.
            null
        }
    }

    /** A reply → one wire line. */
    fun reply(r: ControlReply): String = EngineWire.json.encodeToString(ControlReply.serializer(), r)

    /** One wire line → a reply, or null if it is not a well-formed reply. */
    fun parseReply(s: String?): ControlReply? {
        s ?: return null
        return try {
            EngineWire.json.decodeFromString(ControlReply.serializer(), s)
        } catch (e: Exception) {
            // A reply that fails to decode looks the same as no reply; both come back null.
            null
        }
    }

    /** The wire reply for an engine answer plus the tunnel-permission bit. */
    fun of(a: EngineAnswer, permission: Boolean = false): ControlReply =
        ControlReply(
            ok = a.ok,
            error = a.error,
            nets = a.nets,
            blockedBy = a.blockedBy,
            otherFullTunnel = a.otherFullTunnel,
            resolver = a.resolver,
            permission = permission,
        )

    /**
     * The engine answer carried by a wire reply. The permission bit is not
     * part of [EngineAnswer].
     */
    fun answer(r: ControlReply): EngineAnswer =
        EngineAnswer(
            ok = r.ok,
            nets = r.nets,
            otherFullTunnel = r.otherFullTunnel,
            resolver = r.resolver,
            error = r.error,
            blockedBy = r.blockedBy,
        )
}
