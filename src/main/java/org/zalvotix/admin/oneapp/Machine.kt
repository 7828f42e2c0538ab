package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The machine record: what the box is, and how to reach it over SSH,
 * WireGuard and the vault. */
class Machine(
  val ipv4: String?,
  val ipv6: String?,
  val os: String?,
  val cores: Int?,
  val ramMb: Int?,
  /** SSH port, and whether sshd is public; null when not reported. */
  val sshPort: Int?,
  val sshPublic: Boolean?,
  /** The WireGuard port the box listens on, as its manager reports it. */
  val wireguardPort: Int?,
  /** The vault's port, kept only when it is in 1..65535; null when not
   * reported. [vaultHttps]: whether the vault is served over https. */
  val vaultPort: Int? = null,
  val vaultHttps: Boolean = false,
  ) {
  companion object {
    /**
     * A null object gives null; any other object yields a Machine, even one with every field null.
     */
    fun parse(o: JsonObject?): Machine? {
      if (o == null) return null
      // A missing or non-object "ssh" leaves both sshPort and sshPublic null.
      val ssh = o["ssh"] as? JsonObject
      // Blank strings and the literal "null" read as absent.
      fun s(k: String): String? =
        ((o[k] as? JsonPrimitive)?.contentOrNull)
          ?.takeIf { it.isNotBlank() && it != "null" }
      // Strings, objects and numbers that aren't whole Ints (8.5, 3000000000) read as null.
      fun n(e: JsonElement?): Int? =
        (e as? JsonPrimitive)?.intOrNull
      val vault = o["vault"] as? JsonObject
      // A missing or non-boolean "https" gives false, not null; a vault port of 0 or 70000 gives
      // null.
      return Machine(
        ipv4 = s("ipv4"), ipv6 = s("ipv6"), os = s("os"),
        cores = n(o["cores"]), ramMb = n(o["ramMb"]),
        sshPort = n(ssh?.get("port")),
        sshPublic = (ssh?.get("public") as? JsonPrimitive)?.booleanOrNull,
        wireguardPort = n((o["wireguard"] as? JsonObject)?.get("port")),
        vaultPort = n(vault?.get("port"))?.takeIf { it in 1..65535 },
        vaultHttps = (vault?.get("https") as? JsonPrimitive)?.booleanOrNull == true,
      )
    }
  }
}
