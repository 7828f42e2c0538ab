/*
 * Converts request and reply objects to JSON text and back; each encoder pairs with a parser that
 * yields null instead of throwing.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Codec for the vault-link payloads, using the Json of [EngineWire]. */
object VaultLinkWire {

  fun request(r: VaultLinkRequest): String = EngineWire.json.encodeToString(r)

  fun parseRequest(text: String?): VaultLinkRequest? =
    text?.let {
      // A null text and any decode exception both give null, so callers cannot tell missing input
      // from malformed JSON.
      try {
        EngineWire.json.decodeFromString<VaultLinkRequest>(it)
      } catch (e: Exception) {
        null
      }
    }

  fun reply(r: VaultLinkReply): String = EngineWire.json.encodeToString(r)

  fun parseReply(text: String?): VaultLinkReply? =
    text?.let {
      try {
        EngineWire.json.decodeFromString<VaultLinkReply>(it)
      } catch (e: Exception) {
        null
      }
    }
}
