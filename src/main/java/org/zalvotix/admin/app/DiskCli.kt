package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject

/**
 * Shows the server disk and builds the commands that tidy it. Replies are read from the
 * `zalvotix.disk-usage/` and `zalvotix.disk-clean/` JSON shapes.
 */
object DiskCli {

    private fun JsonObject?.str(k: String): String = MoveCli.str(this, k)
    private fun JsonObject?.long(k: String): Long = MoveCli.long(this, k)
    private fun JsonObject?.bool(k: String): Boolean = MoveCli.bool(this, k)
    private fun JsonObject?.list(k: String): List<JsonObject> = MoveCli.list(this, k)
    private fun JsonObject?.obj(k: String): JsonObject? = MoveCli.obj(this, k)

    val KEEP_CHOICES = listOf(3, 5, 10)

    /** The modes an item can be set to. */
    val MODES = listOf("same", "automatic", "manual", "off")

    /** Only an id of this shape acts: lowercase letters, digits, colon, dash, underscore. */
    private val SAFE_ID = Regex("[a-z0-9][a-z0-9:_-]{0,63}")

    /**
     * At most 64 characters, starting with a letter or digit. "logs:app-1" passes, "-x" does not.
     */
    fun safeId(id: String) = SAFE_ID.matches(id)

    /** Only disk tidy keys may be written. */
    private val SETTING = Regex("CFG_DISK_[A-Z_]{1,40}")

    /** A quick tidy setting this may write: only a tidy key, and only a short lowercase value. */
    fun settingKey(k: String) = SETTING.matches(k)
    /**
     * Null means nothing may be written. ("CFG_DISK_KEEP", "5") gives config update
     * CFG_DISK_KEEP=5.
     */
    fun settingArgs(key: String, value: String): List<String>? =
        if (settingKey(key) && value.matches(Regex("[a-z0-9]{1,12}"))) listOf("config", "update", "$key=$value") else null

    /** A pulse that only looks. */
    fun usageArgs() = listOf("disk", "usage", "--json", "--fresh")

    /** Lists what could be tidied safely. Asks nothing. */
    fun listArgs() = listOf("disk", "clean", "--list", "--json")

    /** Lists the bigger items too, with their tidy settings. */
    fun biggerArgs() = listOf("disk", "clean", "--list", "--bigger", "--json")

    /** RUN one tidy. */
    fun cleanArgs(id: String) = listOf("disk", "clean", id, "--json")

    /** Turns automatic tidying on or off. */
    fun autoArgs(on: Boolean) = listOf("config", "update", "CFG_DISK_AUTO_CLEAN=${if (on) "automatic" else "off"}")

    /** Friendly names for known group ids; any other id gets its first letter capitalised. */
    fun groupName(id: String): String = when (id) {
        "images" -> "App images"
        "logs" -> "Logs"; "backups" -> "Backups"; "git" -> "Git"; "system" -> "System"
        else -> id.replaceFirstChar { it.uppercase() }
    }

    fun usage(out: String): DiskUsage? {
        // Null unless the reply has the disk-usage schema prefix and ok is true.
        val o = MoveCli.result(out)?.takeIf { it.str("schema").startsWith("zalvotix.disk-usage/") && it.bool("ok") } ?: return null
        val d = o.obj("disk") ?: return null
        val a = o.obj("auto")
        val total = d.long("totalBytes")
        // A total of zero or less rejects the whole reply rather than showing an empty disk.
        if (total <= 0) return null
        // The threshold falls back to 85 unless it is 1 to 99. Only the exact mode "automatic"
        // counts as on.
        return DiskUsage(
            total, d.long("usedBytes"), d.long("freeBytes"), d.long("usedPercent").toInt(),
            o.list("groups").map { g ->
                val id = g.str("id"); val title = g.str("title")
                // A blank title falls back to a name derived from the id.
                DiskGroup(id, if (title.isBlank()) groupName(g.str("id")) else title, g.long("bytes"),
                    g.list("parts").map { p -> DiskPart(p.str("id"), p.str("title"), p.long("bytes")) })
            },
            a.str("mode") == "automatic", a.long("percent").toInt().takeIf { it in 1..99 } ?: 85)
    }

    /**
     * Null means the reply was not usable. Items with an unsafe id or no bytes are dropped, so the
     * list may be empty.
     */
    fun safeList(out: String): List<CleanItem>? {
        val o = MoveCli.result(out)?.takeIf { it.bool("ok") && it.str("schema").startsWith("zalvotix.disk-clean/") } ?: return null
        return o.list("items").map { CleanItem(it.str("id"), it.str("title"), it.str("line"), it.long("bytes"), it.str("why")) }
            .filter { safeId(it.id) && it.bytes > 0 }
    }

    fun bigger(out: String): List<BiggerItem>? {
        val o = MoveCli.result(out)?.takeIf { it.bool("ok") && it.str("schema").startsWith("zalvotix.disk-clean/") } ?: return null
        return o.list("items").map {
            val r = it.obj("retention")
            // The retention estimate wins when it is positive; otherwise the item's own
            // savingBytes is shown. canDo also needs an id that passes safeId.
            BiggerItem(it.str("id"), it.str("title"), it.str("line"), it.long("bytes"), it.str("why"),
                r.long("estimatedSavingBytes").takeIf { n -> n > 0 } ?: it.long("savingBytes"),
                r.long("suggestedDaily").toInt(), it.bool("hasCopyElsewhere"), it.bool("canDo") && safeId(it.str("id")),
                it.str("blockedWhy"),
                // Unknown mode words are dropped; without one, the automatic flag decides.
                it.bool("auto"), it.str("autoSetting"), it.str("keepSetting"), it.long("keepNewest").toInt(),
                it.str("mode").takeIf { m -> m in MODES } ?: (if (it.bool("auto")) "automatic" else ""),
                it.str("setting").takeIf { s -> s in MODES } ?: "",
                it.str("keepUnit"))
        }
    }

    fun cleaned(out: String): List<CleanOne>? {
        val o = MoveCli.result(out) ?: return null
        // Two gates: the exact schema, or any reply that carries a "cleaned" field. Null comes
        // only when both fail. Unlike the other readers, "ok" is not checked here.
        if (o.str("schema") != "zalvotix.disk-clean/1" && o["cleaned"] == null) return null
        return o.list("cleaned").map { CleanOne(it.str("id"), it.str("status"), it.long("freedBytes")) }
    }

    /**
     * Negative counts show as zero bytes.
     */
    fun words(b: Long): String = bytesWords(b.coerceAtLeast(0))
}
