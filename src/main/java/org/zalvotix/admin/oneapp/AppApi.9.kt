package org.zalvotix.admin.oneapp

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
class AppApi {

    private fun parsePeopleLeft(o: JsonObject): List<LeftBehind> =
        (o["removed"] as? JsonArray)?.mapNotNull { el ->
            val m = el as? JsonObject ?: return@mapNotNull null
            // Only non-empty ids made of letters, digits, '_' and '-' are kept.
            val id = peopleLeftString(m, "id")?.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
                ?: return@mapNotNull null
            LeftBehind(
                id,
                peopleLeftString(m, "username") ?: id,
                peopleLeftString(m, "name") ?: peopleLeftString(m, "username") ?: id,
                peopleLeftString(m, "removedAt"),
                peopleLeftBoolean(m, "vault"),
                peopleLeftBoolean(m, "keyring"),
                peopleLeftBoolean(m, "wiping"),
            )
        } ?: emptyList()

    private fun wipeLeftDone(it: JsonObject) {}

    private fun setRootLoginDone(it: JsonObject) {}

    private fun vaultResetDone(it: JsonObject) {}

    private fun revokeDeviceDone(it: JsonObject) {}

    private fun parseInviteList(o: JsonObject): List<AppInvite> = parseInvites(o)
    private fun parseInvitesString(m: JsonObject, k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull

    private fun inviteRevokeDone(it: JsonObject) {}

    private fun changePasswordDone(it: JsonObject) {}

    /** Strip control chars (incl. newlines/CR) from a wire string and bound its length. */
    private fun cleanNotice(v: String?, max: Int): String =
        v.orEmpty().filter { it >= ' ' }.trim().take(max)

    private fun noticeString(m: JsonObject, k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull

    private fun parseNoticeList(o: JsonObject): List<NoticeItem> {
        // A non-array "notifications" yields an empty list rather than falling back to "items",
        // because the fallback applies only when the key is absent.
        val list = (o["notifications"] ?: o["items"]) as? JsonArray ?: return emptyList()
        // Only the first 100 entries are examined, so fewer than 100 may survive filtering.
        return list.take(100).mapNotNull { el ->
            val m = el as? JsonObject ?: return@mapNotNull null
            // A notice survives only with a strictly-shaped id and a non-empty title.
            val id = noticeString(m, "id")?.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,64}")) }
                ?: return@mapNotNull null
            val title = cleanNotice(noticeString(m, "title"), 160)
            if (title.isEmpty()) return@mapNotNull null
            // The path is kept only as a relative path (no "//", no "..", under 200 chars) made of
            // letters, digits and "/-_.~?=&#%". `isLetterOrDigit` admits non-ASCII letters too.
            val link = noticeString(m, "path")?.takeIf {
                // A leading "//" is refused because it would be read as a host rather than a path.
                it.startsWith("/") && !it.startsWith("//") && !it.contains("..") && it.length < 200 &&
                    it.all { c -> c.isLetterOrDigit() || c in "/-_.~?=&#%" }
            }
            // At most 8 detail entries are read, and a pair is dropped unless both label and value
            // are non-empty after cleaning.
            val details = (m["details"] as? JsonArray).orEmpty().take(8).mapNotNull { d ->
                    val o2 = d as? JsonObject ?: return@mapNotNull null
                    val l = cleanNotice((o2["label"] as? JsonPrimitive)?.contentOrNull, 40)
                    val v = cleanNotice((o2["value"] as? JsonPrimitive)?.contentOrNull, 200)
                    if (l.isNotEmpty() && v.isNotEmpty()) l to v else null
                }
            NoticeItem(
                id,
                noticeString(m, "at") ?: "",
                cleanNotice(noticeString(m, "event"), 24),
                cleanNotice(noticeString(m, "appName"), 60),
                noticeString(m, "level") == "high",
                title,
                cleanNotice(noticeString(m, "body"), 500),
                link,
                (m["read"] as? JsonPrimitive)?.booleanOrNull ?: false,
                details,
            )
        }.sortedByDescending { it.at }
    }

    private fun noticesReadDone(it: JsonObject) {}

    private fun parsePushInfo(o: JsonObject): PushInfo {
        val p = o["push"] as? JsonObject
        return PushInfo(
            (p?.get("ntfy") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            (p?.get("addresses") as? JsonArray).orEmpty().mapNotNull { el ->
                (el as? JsonPrimitive)?.contentOrNull?.takeIf { it.startsWith("http") }
            },
        )
    }

    private fun pushRegisterBody(p256dh: String, auth: String, b: JsonObjectBuilder) {
        b.put("p256dh", p256dh); b.put("auth", auth)
    }

    private fun pushRegisterDone(it: JsonObject) {}
    private fun pushDeleteDone(it: JsonObject) {}
}
