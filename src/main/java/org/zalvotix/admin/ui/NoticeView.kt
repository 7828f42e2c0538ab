package org.zalvotix.admin.ui

import org.zalvotix.admin.oneapp.NoticeItem

/**
 * User-facing meaning extracted from a NoticeItem: a short title, the from → to version change,
 * the image ref, whether the change was checked or failed, the named checks, and any sentence of
 * the body that says something the title doesn't already show.
 *
 * `title` reduces a long change summary to a short line; the full title is then kept as a
 * "Full title" detail row.
 */
class NoticeView(
    val title: String,
    val from: String?,
    val to: String?,
    val checked: Boolean,
    val image: String?,
    val details: List<Pair<String, String>>,
    val failed: Boolean = false,
    val checks: List<String> = emptyList(),
    val news: String? = null,
) {
    /** The compact version chip, e.g. "1.4 → 1.5"; null when nothing version-like was found. */
    val versionChip: String? get() = when {
        // Without a target there is no chip, even when a source version was found.
        to == null -> null
        from != null -> "$from → $to"
        else -> to
    }

    companion object {
        // "1.4 → 1.5" / "1.4 -> 1.5" / "1.4 => 1.5"
        private val ARROW = Regex("([^\\s,;()]+)\\s*(?:→|->|=>)\\s*([^\\s,;()]+)")
        private val FROM_TO = Regex("\\bfrom\\s+([^\\s,;()]+)\\s+to\\s+([^\\s,;()]+)", RegexOption.IGNORE_CASE)
        private val UPDATED_TO = Regex("\\b(?:updated|update|upgraded)\\s+to\\s+([^\\s,;()]+)", RegexOption.IGNORE_CASE)
        // A container image reference: registry/path[:tag][@sha256:digest].
        private val IMAGE = Regex(
            "[a-z0-9][a-z0-9.-]*\\.[a-z]{2,}(?::\\d+)?/[A-Za-z0-9._/-]+" +
                "(?::[A-Za-z0-9._-]+)?(?:@sha256:[0-9a-f]+)?",
        )
        // A version-like token; a bare lowercase slug is not a version.
        private val VERSIONISH = Regex("v?\\d+(?:\\.\\d+)*(?:[-+][0-9A-Za-z.]+)?|latest")
        // "Verified", "checks passed", "passed its checks", "checked".
        // "unchecked" must NOT match ("… changed, unchecked note" is not a pass).
        private val CHECKED = Regex(
            "\\b(?:verified|checks?\\s+passed|passed\\s+(?:its|the)\\s+checks?|checked)\\b",
            RegexOption.IGNORE_CASE,
        )
        // "… checks passed (backup, health, web page)" / "verified: …" — the NAMED checks.
        private val CHECK_LIST = Regex(
            "(?:checks?\\s+passed|verified)\\s*(?::|\\()\\s*([a-z ,]+?)\\s*(?:\\)|\\.|$)",
            RegexOption.IGNORE_CASE,
        )

        /** Pull a plain what-actually-happened line out of the notice body (or its Message/Reason/Error
         *  detail). Sentences made only of words the title already shows, event vocabulary, versions,
         *  numbers or times are dropped; image refs in the rest are shortened to their version tag. */
        fun news(n: NoticeItem, title: String, from: String?, to: String?, failed: Boolean): String? {
            // A blank body falls back to the first Message, Reason or Error detail, matched
            // case-insensitively.
            val raw = n.body.trim().ifBlank {
                n.details.firstOrNull {
                    it.first.equals("Message", true) || it.first.equals("Reason", true) || it.first.equals("Error", true)
                }?.second?.trim().orEmpty()
            }
            if (raw.isBlank()) return null
            // Names/versions the title already shows and common event words aren't news —
            // only sentences with something NEW survive.
            val drop = (
                title.split(' ') + n.title.split(' ', ':', '.') + n.appName.split(' ') + listOfNotNull(from, to) +
                    listOf(
                        "of", "the", "a", "an", "and", "at", "to", "from", "is", "was", "were", "has", "been",
                        "finished", "completed", "complete", "done", "verified", "moved", "checks", "check",
                        "checked", "passed", "upgrade", "upgraded", "update", "updated", "backup", "backups",
                        "backed", "up", "apps", "app", "all", "ok", "successfully", "running", "health",
                        "web", "page", "liveness", "image", "→", "->",
                    )
                ).map { it.lowercase().trim('.', ',', ':', '(', ')') }.filter { it.isNotBlank() }.toSet()
            // Splits only where sentence punctuation is followed by whitespace, so "1.4.2" stays
            // whole.
            val kept = raw.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { sentence ->
                val low = sentence.lowercase()
                // digest lines restate the identity; times ("10:34") restate when — neither is news
                val words = IMAGE.replace(low, " ")
                    .split(Regex("[\\s,;:()]+"))
                    .map { it.trim('.', '!', '?') }
                    .filter { it.isNotBlank() }
                // A sentence survives when at least one word is not in drop, not a version, not a
                // time and not all digits.
                words.any { w ->
                    w !in drop && versionOf(w) == null && !w.matches(Regex("\\d{1,2}:\\d{2}")) && w.any { !it.isDigit() }
                }
            }.map { s -> IMAGE.replace(s) { m -> versionOf(m.value) ?: m.value } } // full refs → their version tag
            val out = kept.joinToString(" ").trim()
            if (out.isBlank()) return null
            // Capitalised and capped at 300 characters.
            return out.replaceFirstChar { it.uppercase() }.take(300)
        }

        /** Keep the line readable: the tidied title cut down to "{subject} updated", with an image-ref
         *  subject swapped for the app's name; at most 60 characters. */
        fun shortTitle(n: NoticeItem): String {
            val raw = tidy(n.title.trim())
            // "X failed" (e.g. "FileBrowser manual update failed") → tidy already closed the verb: keep it
            if (Regex("\\b(?:failed|rolled back)\$", RegexOption.IGNORE_CASE).containsMatchIn(raw) &&
                ARROW.containsMatchIn(raw).not() && '/' !in raw
            ) return raw.take(60)
            // Reduce "<anything> updated/upgraded …" to the subject + the outcome word
            val up = Regex("^(.*?\\b(?:updated|upgraded|update))\\b", RegexOption.IGNORE_CASE).find(raw)
            // The lazy match stops at the first update verb, so "Nextcloud updated to 28" becomes
            // "Nextcloud updated".
            var s = up?.groupValues?.get(1)?.trim() ?: raw
            // The producer leaks the image ref into titles ("linuxserver/filebrowser updated"); swap a
            // ref/slug subject for the app's own name and keep the action verb.
            val subject = s.substringBeforeLast(' ', "")
            // A one-word result has a blank subject and is also swapped for the app name.
            if (up != null && (subject.isBlank() || '/' in subject || ':' in subject)) {
                val app = n.appName.ifBlank { AppNames.of(subject.substringAfterLast('/').substringBefore(':')) }
                // When no app name can be found, the ref-based title is kept as is.
                s = if (app.isBlank()) s else "$app ${s.substringAfterLast(' ')}"
            }
            // An arrow change line ("a → b") keeps its left half as the subject
            if (up == null && ARROW.containsMatchIn(raw)) {
                // find cannot be null here because containsMatchIn just matched; an empty left
                // half falls back to the whole title.
                val left = raw.substringBefore(ARROW.find(raw)!!.value).trim().ifBlank { raw }
                s = left.removeSuffix(":").trim()
            }
            return s.take(60)
        }

        /** Rewrites "update of X completed", "backup of X failed", "X was upgraded", "Backups finished: …"
         *  style titles into short "{app} updated / update failed / backed up" lines. */
        fun tidy(t: String): String {
            // The " · " separator becomes a plain space inside the captured subject.
            fun clean(s: String) = s.replace(" \u00B7 ", " ").trim()
            // The first pattern that matches wins, so the order decides which rewrite applies.
            Regex("^(?:upgrade|update) of (.+?) (?:completed|finished|done)\\.?$", RegexOption.IGNORE_CASE)
                .find(t)?.let { return "${clean(it.groupValues[1])} updated" }
            Regex("^(?:upgrade|update) of (.+?) failed\\.?$", RegexOption.IGNORE_CASE)
                .find(t)?.let { return "${clean(it.groupValues[1])} update failed" }
            Regex("^backup of (.+?) (failed|completed|finished)\\.?$", RegexOption.IGNORE_CASE)
                .find(t)?.let {
                    return "${clean(it.groupValues[1])} " +
                        if (it.groupValues[2].equals("failed", true)) "backup failed" else "backed up"
                }
            // "<App> <v> is updated." / "<App> <v> was upgraded."
            Regex("^(.+?) (?:is|was|has been) (updated|upgraded)\\.?$", RegexOption.IGNORE_CASE)
                .find(t)?.let { return "${clean(it.groupValues[1])} updated" }
            // Backup events carry the real per-app facts in the title ("Backups finished: …"):
            // keep their text verbatim, first letter capitalised, instead of shortening to "Backups finished".
            Regex("^backups? (?:finished|completed|done)\\s*:\\s*(.+)$", RegexOption.IGNORE_CASE)
                .find(t)?.let { m -> return m.groupValues[1].trim().replaceFirstChar { it.uppercase() } }
            return t
        }

        /** Extra facts worth showing behind the disclosure: the image ref (if no detail already holds
         *  it), the producer's details, the body as "Message" (if no detail already holds it), and the
         *  raw title as "Full title" when it is long or the short title differs from it. */
        private fun details(n: NoticeItem, image: String?): List<Pair<String, String>> {
            val out = mutableListOf<Pair<String, String>>()
            // Image row is skipped when any detail value already contains the ref.
            if (image != null && n.details.none { it.second.contains(image) }) out.add("Image" to image)
            out.addAll(n.details)
            if (n.body.isNotBlank() && n.details.none { it.second == n.body }) out.add("Message" to n.body)
            // Only shortening beyond tidy counts: "Update of X completed" tidies to the same text
            // shortTitle returns, so it gets no row unless it is over 60 characters.
            if (n.title.length > 60 || tidy(n.title.trim()) != shortTitle(n)) out.add("Full title" to n.title)
            return out
        }

        fun of(n: NoticeItem): NoticeView {
            // Search the title first, then the body, then the detail values.
            val hay = buildList {
                add(n.title)
                add(n.body)
                addAll(n.details.map { it.second })
            }
            var from: String? = null
            var to: String? = null
            // The earliest text in hay decides the versions. Within one text, an arrow wins over
            // "from … to", which wins over "updated to".
            for (h in hay) {
                ARROW.find(h)?.let {
                    val a = versionOf(it.groupValues[1]); val b = versionOf(it.groupValues[2])
                    // The change counts only when the right side is version-like; the left may be
                    // null, and the chip then shows only the target.
                    if (b != null) { from = a; to = b }
                }
                if (to != null) break
                FROM_TO.find(h)?.let {
                    val a = versionOf(it.groupValues[1]); val b = versionOf(it.groupValues[2])
                    if (b != null) { from = a; to = b }
                }
                if (to != null) break
                // "updated to" supplies only the target, so from stays null.
                UPDATED_TO.find(h)?.let { versionOf(it.groupValues[1])?.let { v -> to = v } }
                if (to != null) break
            }
            // Image ref from anywhere, without its digest.
            val image = hay.firstNotNullOfOrNull { it ->
                IMAGE.findAll(it).lastOrNull()?.value?.substringBefore('@')?.trimEnd('.')
            }
            // Failure words anywhere in the notice override every "checked" phrase.
            val failed = Regex(
                "\\b(?:failed|couldn't|could not|rolled back|unhealthy)\\b", RegexOption.IGNORE_CASE,
            ).containsMatchIn(hay.joinToString(" "))
            // The short title is passed to news so that its words are dropped from the body
            // sentences.
            val title = shortTitle(n)
            return NoticeView(
                title = title,
                from = from,
                to = to,
                checked = !failed && hay.any { CHECKED.containsMatchIn(it) },
                image = image,
                details = details(n, image),
                failed = failed,
                checks = checks(hay),
                news = news(n, title, from, to, failed),
            )
        }

        /** The NAMED checks that ran, lowercased; empty when none are named. */
        fun checks(all: List<String>): List<String> {
            for (h in all) {
                // Only the last named list in each text is used. A text naming more than 6 checks
                // is skipped in favour of the next one.
                val tail = CHECK_LIST.findAll(h).lastOrNull()?.groupValues?.get(1) ?: continue
                val parts = tail.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // With no commas, the list splits on spaces, so "checks passed (backup health)"
                // gives ["backup", "health"].
                val names = if (parts.size == 1) parts[0].split(' ').filter { it.isNotBlank() } else parts
                if (names.isNotEmpty() && names.size <= 6) return names.map { it.lowercase() }.distinct()
            }
            return emptyList()
        }

        /** Keep only the trailing version-ish token; a bare word is not a version. */
        fun versionOf(token: String): String? {
            val t = token.trim().trim('"', '\'', '`', '.', ':').substringBefore('@')
            // Takes the tag after the last colon, otherwise the last path segment.
            // "ghcr.io/x/app:1.5@sha256:…" gives "1.5"; a port-only ref like "host:5000/app" gives
            // "5000/app", which is not a version.
            val tail = if (':' in t) t.substringAfterLast(':') else t.substringAfterLast('/')
            return tail.takeIf { VERSIONISH.matches(it) && (it.any(Char::isDigit) || it == "latest") }
        }

        /** "Today 10:34", "Yesterday 10:34" or "3 Mar 10:34". Empty when the timestamp is unparseable. */
        fun time(iso: String, nowMs: Long): String {
            val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})").find(iso) ?: return ""
            val (y, mo, d, h, mi) = m.destructured
            val day = epochDay(y.toInt(), mo.toInt(), d.toInt())
            // floorDiv keeps instants before 1970 on the right UTC day; the date in the iso string
            // is used as written, with any zone or seconds ignored.
            val today = Math.floorDiv(nowMs, 86_400_000L)
            val hm = "$h:$mi"
            // A future date gives a negative difference and falls through to the "3 Mar 10:34"
            // form.
            return when (today - day) {
                0L -> "Today $hm"
                1L -> "Yesterday $hm"
                else -> "${d.toInt()} ${listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[mo.toInt().coerceIn(1, 12) - 1]} $hm"
            }
        }

        // Days-from-civil: days since 1970-01-01 for a proleptic Gregorian date.
        private fun epochDay(y0: Int, m: Int, d: Int): Long {
            // Shifting January and February into the previous year puts the leap day at the end of
            // a March-based year; for 1970-01-01 this gives yoe 369, doy 306, and the result is 0.
            val y = if (m <= 2) y0 - 1 else y0
            // Subtracting 399 first makes the division round down for negative years, so each era
            // starts on a multiple of 400.
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146097L + doe - 719468L
        }
    }
}
