package org.zalvotix.admin.ovh

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.app.OvhCodes
import org.zalvotix.admin.brand.Brand

/**
 * Drives OVH's app-keys form by itself. [next] looks at a small
 * report of what is on the page and says what to do next: fill in
 * the form, set the validity, create the keys, or read the result.
 */
class OvhSignInFlow(
    val wantName: String,
    val wantDesc: String,
    val wantRights: List<String>,
    private val onCodes: (OvhCodes.CodeSet) -> Unit,
) {
    enum class Phase { WAITING, FILLING, VALIDITY, CREATING, READING, DONE, MANUAL }

    var phase by mutableStateOf(Phase.WAITING)
        private set
    var status by mutableStateOf("Sign in to OVH. ${Brand.name} fills in the rest.")
        private set
    var manualWhy by mutableStateOf("")
        private set
    var manualSteps by mutableStateOf<List<String>>(emptyList())
        private set

    private var created = false    // clicked Create this session; do not click again
    private var createdTicks = 0      // ticks spent waiting for the Create to process
    private var formWait = 0      // ticks the form page had no name/desc boxes
    private var fillTries = 0
    private var validityTries = 0
    private var cool = 0          // ticks to wait out a render after acting
    private var readTries = 0     // html fallbacks after the bridge came back empty

    val finished get() = phase == Phase.DONE
    val manual get() = phase == Phase.MANUAL

    fun next(r: OvhReport): OvhAct {
        if (phase == Phase.DONE) return OvhAct.Stop
        // After ReadKeys, only keys() or html() moves the phase on; until then each tick just
        // waits.
        if (phase == Phase.READING) return OvhAct.Wait

        // The result page is checked before the MANUAL check below, so keys are still read if the
        // user finishes the form by hand.
        if (r.page == "result") {
            phase = Phase.READING; status = "Reading the keys OVH made…"
            return OvhAct.ReadKeys
        }

        if (r.page != "form") {
            if (phase == Phase.WAITING)
                status = if (r.page == "login") "Sign in to OVH. ${Brand.name} fills in the rest."
                         else "Opening OVH…"
            return OvhAct.Wait
        }

        // On the form: nothing more once handed to the user, and wait out the cooldown.
        if (phase == Phase.MANUAL) return OvhAct.Wait
        // cool = 1 skips exactly one tick so the page can re-render before the next report is
        // trusted.
        if (cool > 0) { cool--; return OvhAct.Wait }

        // Already confirmed; waiting on OVH to process. Hands over
        // to the user if OVH does not move on.
        if (created) {
            phase = Phase.CREATING; status = "Waiting for OVH to make the keys…"
            // Create sets cool = 2, so two ticks pass before counting starts; the 31st counted
            // tick hands over.
            if (++createdTicks > 30) return stop(
                "OVH did not move on after Create.",
                listOf("Look at the form for a red message.",
                       "Fix what it points at.", "Tap Create."),
            )
            return OvhAct.Wait
        }

        if (r.nameField && r.descField) {
            if (r.name.trim() != wantName || r.desc.trim() != wantDesc) {
                phase = Phase.FILLING; status = "Filling in the name…"
                // The fill is sent at most 4 times; a 5th mismatch hands over.
                if (++fillTries > 4) return stop(
                    "OVH's form would not take the name.",
                    listOf("Type $wantName in Application name.",
                           "Type $wantDesc in Application description.",
                           "Set Validity to Unlimited.", "Tap Create."),
                )
                cool = 1
                return OvhAct.Js("__lpOvh.fill(${js(wantName)},${js(wantDesc)})")
            }
            // If no Validity list has shown up after 3 tries, the step is skipped and the flow
            // goes on without it.
            val noValidity = !r.validity.found && validityTries >= 3
            if (!noValidity && !r.validity.value.trim().equals("unlimited", true)) {
                phase = Phase.VALIDITY; status = "Setting the key to never expire…"
                if (++validityTries > 10) return stop(
                    "OVH's Validity list would not switch to Unlimited.",
                    listOf("Tap the Validity list.", "Choose Unlimited.", "Tap Create."),
                )
                cool = 1
                return when {
                    // Pick Unlimited when it is visible, else open the closed list. Otherwise wait
                    // with no cooldown, which still uses up a try.
                    r.validity.unlimited -> OvhAct.Js("__lpOvh.pickUnlimited()")
                    r.validity.found && !r.validity.open -> OvhAct.Js("__lpOvh.openValidity()")
                    else -> { cool = 0; OvhAct.Wait }
                }
            }

            // Rights are checked only once name and validity are set. A mismatch cannot be fixed
            // here, so it goes straight to the user.
            val missing = rightsMissing(r.rights)
            if (missing.isNotEmpty()) return stop(
                "OVH's form does not list the access ${Brand.name} " +
                    "needs (${missing.first()}).",
                listOf("Go back and tap Copy-paste instead; it opens " +
                    "the form with the access filled in."),
            )
            if (!r.create) {
                status = "Waiting for the Create button…"
                return OvhAct.Wait
            }
            // Create only once; [created] keeps a second click from happening.
            created = true; createdTicks = 0
            phase = Phase.CREATING; status = "Creating the keys…"; cool = 2
            return OvhAct.Js("__lpOvh.create()")
        }

        // The form has no name/description boxes yet; wait a while,
        // then hand over to the user.
        phase = Phase.WAITING
        // On the 21st tick without the boxes, the user takes over.
        if (++formWait > 20) return stop(
            "The form did not show the name and description boxes.",
            listOf("Type a name in Application name.",
                   "Type a description in Application description.",
                   "Set Validity to Unlimited.", "Tap Create."),
        )
        return OvhAct.Wait
    }

    /** Wanted rights the form does not list. An empty list shown
     *  counts as no list at all, so nothing is missing. Rights are
     *  compared trimmed, whitespace-collapsed and upper-cased. */
    fun rightsMissing(shown: List<String>): List<String> {
        if (shown.isEmpty()) return emptyList()
        // Example: " get  /me " becomes "GET /ME".
        fun ck(s: String) = s.trim().replace(Regex("\\s+"), " ").uppercase()
        val have = shown.map(::ck).toSet()
        return wantRights.filter { ck(it) !in have }
    }

    /** Reads the three codes from the bridge's JSON. If they are not
     *  all there, asks once for the page HTML, then hands over to
     *  the user. */
    fun keys(raw: String?): OvhAct {
        val t = try {
            // A null raw parses as an empty object, giving three nulls. A non-object fails the
            // cast and is caught the same way.
            val o = Json.parseToJsonElement(raw ?: "{}") as JsonObject
            OvhCodes.CodeSet(
                (o["ak"] as? JsonPrimitive)?.content.orEmpty().let { if (OvhCodes.keyOk(it)) OvhCodes.clean(it) else null },
                (o["secret"] as? JsonPrimitive)?.content.orEmpty().let { if (OvhCodes.secretOk(it)) OvhCodes.clean(it) else null },
                (o["ck"] as? JsonPrimitive)?.content.orEmpty().let { if (OvhCodes.consumerOk(it)) OvhCodes.clean(it) else null },
            )
        } catch (_: Exception) { OvhCodes.CodeSet(null, null, null) }
        // The HTML fallback is asked for once: readTries goes 0 to 1 on the first miss, and the
        // second miss hands over to the user.
        return finish(t) ?: if (readTries++ < 1) OvhAct.ReadHtml else stop(
            "The keys are made, but they could not be read from the page.",
            listOf("Tap Close.", "Tap Copy-paste instead and copy the three codes from OVH's page."),
        )
    }

    /** Reads the codes from the page HTML. The raw string arrives
     *  as a JS result literal and is unwrapped first. */
    fun html(raw: String?): OvhAct {
        // A JSON string literal is unwrapped. Anything that does not parse is used as it is, and a
        // null raw becomes an empty string.
        val text = try {
            ((Json.parseToJsonElement(raw ?: "") as? JsonPrimitive)?.content) ?: raw.orEmpty()
        } catch (_: Exception) { raw.orEmpty() }
        return finish(OvhPageParser.keysFromHtml(text))
            ?: stop(
                "The keys are made, but they could not be read from the page.",
                listOf("Tap Close.", "Tap Copy-paste instead and copy the three codes from OVH's page."),
            )
    }

    private fun stop(why: String, steps: List<String>): OvhAct {
        // The returned Wait stops further acting; status shows the same reason.
        phase = Phase.MANUAL; manualWhy = why; manualSteps = steps; status = why
        return OvhAct.Wait
    }

    /** Hands the codes over once all three are there; null otherwise. */
    private fun finish(t: OvhCodes.CodeSet): OvhAct? {
        if (!t.complete) return null
        phase = Phase.DONE
        status = "Keys made. Checking them with OVH…"
        onCodes(t)
        return OvhAct.Stop
    }

    /**
     * JSON string encoding quotes and escapes, e.g. abc becomes "abc", so the name cannot break
     * out of the JS call.
     */
    private fun js(s: String) = JsonPrimitive(s).toString()   // a JS string literal, quotes included

    companion object {
        // 32 characters, so 8 picks give 32^8 = 2^40 possible names.
        private const val CHARS = "abcdefghijkmnpqrstuvwxyz23456789" // no 0/o, no 1/l: easy to misread

        /** A fresh random name of 8 characters; [device], [nowMs]
         *  and [offsetMs] are not used. */
        fun nameFor(device: String, nowMs: Long, offsetMs: Long): String {
            val r = SecureRandom()
            return buildString {
                repeat(8) { append(CHARS[r.nextInt(CHARS.length)]) }
            }
        }

        /** Always the same plain description; [device] is not used. */
        fun descriptionFor(device: String): String = "API access"

        /** GET /me plus every rule in [OvhRights.rules], without
         *  duplicates, in random order. */
        fun rightsAsked(): List<String> =
            (listOf("GET /me") + OvhRights.rules.map { "${it.method} ${it.path}" })
                .distinct()
                .shuffled(SecureRandom())

        /** True only for https URLs on an OVH domain or one of its
         *  subdomains. */
        fun trustedHost(url: String?): Boolean {
            // Null and any non-https URL are rejected before the host is read.
            val rest = url?.takeIf { it.startsWith("https://") }
                ?.substringAfter("://") ?: return false
            val host = rest.substringBefore('/').substringBefore('?')
                .substringBefore('#').substringAfterLast('@').substringBefore(':').lowercase()
            // The leading dot in the suffix keeps a host like evilovh.com from matching ovh.com.
            return listOf("ovh.com", "ovhcloud.com", "ovh.net", "ovh.co.uk")
                .any { host == it || host.endsWith(".$it") }
        }
    }
}
