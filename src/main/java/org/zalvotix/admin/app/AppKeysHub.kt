/*
 * Records public keys that programs on this device hand over and, on request, installs them on a
 * server after a yes in Setup. Both own() and allow() check the line with plainKey before anything
 * is stored; record() then writes the key into settings under an "app:" place with a fixed name.
 * allow() also proposes a PendingChange through c.adopt and polls until it is answered, fails, is
 * replaced or times out.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Crypto

// Keys that programs on this device bring along: recorded as the program's own, and put on a
// server only after someone says yes in Setup.

class AppKeysHub(private val c: Controller) {
  private val p get() = c.p

  companion object {
    private val APPS = mapOf("librevault" to "LibreVault")

    /**
     * Input is trimmed and lowercased, so " LibreVault " finds the entry; null or unknown names
     * fall back to "LibreVault".
     */
    fun appName(raw: String?): String =
      APPS[raw?.trim()?.lowercase().orEmpty()] ?: "LibreVault"

    fun deviceWord(kind: String?, battery: Boolean): String =
      when (kind) { "android", "ios" -> "phone"; else -> if (battery) "laptop" else "computer" }

    // What this device calls itself, word for word — the key's note is built from this, never
    // free text a program could make up.
    fun name(app: String, device: String): String = "$app on this $device"
    /**
     * Each part is lowercased, every character outside a-z and 0-9 becomes '-', and runs of dashes
     * collapse, so ("Web 1", "phone", "LibreVault") gives "web-1-phone-librevault"; the result is
     * capped at 80 characters.
     */
    fun label(server: String, device: String, app: String): String =
      listOf(server, device, app)
        .joinToString("-") { w ->
          w.lowercase().map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-')
        }
        .replace(Regex("-+"), "-").trim('-').take(80)

    /**
     * Multi-line input and anything other than type, base64 body and an optional restricted
     * comment is rejected before KeyFacts parses it.
     */
    fun plainKey(line: String, crypto: Crypto): PubKey? {
      val l = line.trim()
      if (l.isEmpty() || "\n" in l || "\r" in l) return null
      if (!Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp(256|384|521)) [A-Za-z0-9+/=]+( [A-Za-z0-9@._:+=/-]*)?").matches(l)) return null
      return KeyFacts.parsePub(l, crypto)
    }
  }

  /**
   * Battery files only matter when the kind is neither android nor ios.
   */
  fun device(): String = deviceWord(p.device.kind, p.local.exists("/sys/class/power_supply/BAT0") || p.local.exists("/sys/class/power_supply/BAT1"))

  fun fingerprints(): Set<String> =
    c.settings.keys.filter { r -> r.places.any { it.startsWith("app:") } }
      .map { it.fp }.toSet()

  fun own(app: String, publicLine: String): String? {
    val pub = plainKey(publicLine, p.crypto)
      ?: return "That isn't a public key."
    record(pub, appName(app))
    return null
  }

  /**
   * After KeyBank.add, the matching fingerprint's entry is rewritten, but a non-blank device and a
   * positive addedAt are kept; secretsRev is bumped after the edit.
   */
  private fun record(pub: PubKey, who: String) {
    val nm = name(who, device()); val now = p.now()
    c.editSettings { it.copy(keys = KeyBank.add(it.keys, "app:${who.lowercase()}", listOf(pub), now).map { r ->
      if (r.fp != pub.fp) r else r.copy(
        device = r.device.ifBlank { nm }, name = nm, madeBy = "Made by $who",
        note = "$who's own way in", byApp = true, addedAt = r.addedAt.takeIf { it > 0 } ?: now
      )
    }) }; c.secretsRev += 1
  }

  /**
   * A server with no stored key facts counts as not having the key.
   */
  private fun onServer(s: Server, fp: String): Boolean =
    c.settings.keyFacts[s.id]?.keys?.values?.any { it.contains(fp) } == true

  // Puts the program's key on the server once someone on this device says yes in Setup.
  suspend fun allow(serverId: String, publicLine: String, app: String): String? {
    val s = c.servers.firstOrNull { it.id == serverId } ?: return "That server isn't in the ${Brand.name} app."
    if (s.paired?.isMember == true) return "${s.name} isn't one you look after."
    if (!c.hasSsh(s)) return "The ${Brand.name} app has no login for ${s.name} yet."
    val pub = plainKey(publicLine, p.crypto) ?: return "That isn't a public key."
    val who = appName(app)
    val nm = name(who, device())
    val line = "${pub.type} ${pub.body} ${label(s.name, device(), who)}"

    // Already on the server: just record it, nothing new to ask about.
    if (onServer(s, pub.fp)) { record(pub, who); return null }

    // Only one change can wait at a time, so a pending preview or running step blocks this
    // request.
    if (c.adopt.change?.phase == ChangePhase.PREVIEW ||
        c.adopt.change?.phase == ChangePhase.RUNNING) return "Another question is waiting in the ${Brand.name} app. Answer it first."

    // Stays "Not allowed." unless the run callback's addKeyLine succeeds.
    var result: String? = "Not allowed."
    val ch = PendingChange(
      serverId = s.id, stepId = "allow-app-key", title = "Let $nm log in to ${s.name}",
      lines = listOf("$nm asked for its key to be added to ${s.name}'s logins. The key can log in as ${s.sshUser.ifBlank { "the server's admin" }}.",
                       "Only its public half is sent, next to the keys already there, as ${label(s.name, device(), who)}.",
                       "Fingerprint ${pub.fp}"),
      keeps = "Every key already on the server stays. You can take this one off again from the SSH keys page.",
      confirm = "Allow it",
      run = { _ ->
        val err = c.bank.addKeyLine(s, line)
        if (err == null) { result = null; record(pub, who) }
        err
      })
    c.adopt.propose(ch)
    c.openSection(s, ServerSection.SETUP)
    c.say("$nm is asking to log in to ${s.name}. Look at Setup to say yes or no.")
    var waited = 0
    // 360 checks of 500 ms give up to 180 seconds; the loop also stops if another change replaces
    // ch.
    while (waited < 360 && c.adopt.change === ch && ch.phase != ChangePhase.DONE && ch.phase != ChangePhase.FAILED) {
      kotlinx.coroutines.delay(500); waited++
    }
    // Still in preview after the wait means nobody answered, so the proposal is withdrawn.
    if (c.adopt.change === ch && ch.phase == ChangePhase.PREVIEW) { c.adopt.cancel(); return "Nobody answered in time, so nothing was added." }
    if (ch.phase == ChangePhase.DONE) return null
    if (ch.phase == ChangePhase.FAILED) return ch.message.ifBlank { "${s.name} refused the key. Nothing was added." }
    // Reached when ch was replaced or ended in another phase; result then reflects whether the run
    // succeeded.
    return result
  }
}
