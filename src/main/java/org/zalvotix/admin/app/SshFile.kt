package org.zalvotix.admin.app

import kotlin.random.Random
import org.zalvotix.admin.server.Encrypt

/**
 * The managed file `~/.ssh/config.d/lp-<id>.conf`, as pure text work.
 */
object SshFile {
    /** The start of the header comment that [render] writes. */
    const val MARK = "# Managed by ZalvoTix"

    /** Lowercase letters, digits and hyphens, starting with a letter or digit, at most 63 characters. */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{0,62}")

    private val ADJ = listOf(
        "amber", "brisk", "calm", "clear", "copper", "crisp", "dawn", "deep",
        "easy", "fern", "frost", "gold", "green", "iron", "jade", "keen",
        "lunar", "maple", "misty", "noble", "north", "oak", "pine", "quiet",
        "rapid", "river", "silver", "solar", "steady", "swift", "tidal", "violet",
    )

    private val NOUN = listOf(
        "badger", "beacon", "cedar", "comet", "falcon", "fjord", "harbor", "heron",
        "island", "kestrel", "lantern", "lark", "meadow", "otter", "owl", "peak",
        "pebble", "quarry", "raven", "ridge", "robin", "summit", "thistle", "tower",
        "valley", "willow", "wren",
    )

    fun path(home: String, serverId: String) = "$home/.ssh/config.d/lp-$serverId.conf"

    /**
     * A `Host` block, parsed loosely: its names and its body lines, trimmed and
     * indented by two spaces.
     */
    data class Block(val names: List<String>, val body: List<String>)

    /**
     * The `Host` blocks in [text], in order. Empty and comment lines are skipped,
     * as is anything before the first `Host` line.
     */
    fun blocks(text: String): List<Block> {
        val out = ArrayList<Block>()
        var names: List<String>? = null
        var body = mutableListOf<String>()
        for (raw in text.lines()) {
            val t = raw.trim()
            // Case-insensitive, and the separator after "Host" keeps HostName lines out; after
            // trim a bare "Host" carries no names and is read as a body line, so parsed blocks
            // always have at least one name.
            if (t.startsWith("Host ", true) || t.startsWith("Host\t", true)) {
                if (names != null) out += Block(names, body.dropLastWhile { it.isBlank() })
                names = t.substring(5).trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
                body = mutableListOf()
            } else if (names != null && t.isNotEmpty() && !t.startsWith("#")) {
                body += "  $t"
            }
        }
        if (names != null) out += Block(names, body)
        return out
    }

    /**
     * Render the whole file: a header comment naming the server, then every
     * block that has at least one name.
     */
    fun render(serverName: String, serverId: String, blocks: List<Block>): String =
        buildString {
            // Only safe characters of the name and id go into the header comment.
            val name = serverName.filter { it.isLetterOrDigit() || it in " ._-" }.take(80)
            val id = serverId.filter { it.isLetterOrDigit() || it in "-_" }.take(40)
            append("$MARK for \"$name\" (server $id).\n")
            append("# Change these names in the app (SSH names): this file is rewritten from there. Your own Host blocks elsewhere are never touched.\n")
            // Blocks with no names are skipped, so a bare Host line is never written.
            for (b in blocks.filter { it.names.isNotEmpty() }) {
                append("\nHost ${b.names.joinToString(" ")}\n")
                for (l in b.body) append("$l\n")
            }
        }

    /**
     * Put `HostName [hostName]` and, when given, `HostKeyAlias [alias]` on a body:
     * at the first `HostName` line, or at the top when there is none. Any other
     * `HostName` and `HostKeyAlias` lines are dropped.
     */
    fun withRoute(body: List<String>, hostName: String, alias: String?): List<String> {
        val out = ArrayList<String>()
        var placed = false
        for (l in body) {
            // Only the word before the first space is compared, in lowercase, so a line whose key
            // is followed by a tab or "=" is kept as it stands.
            val d = l.trim().substringBefore(' ').lowercase()
            when (d) {
                // Dropped; written once, at the first HostName line.
                "hostkeyalias" -> {}
                "hostname" -> {
                    if (!placed) {
                        out += "  HostName $hostName"
                        alias?.let { out += "  HostKeyAlias $it" }
                        placed = true
                    }
                }
                else -> out += l
            }
        }
        // With no HostName line the route goes on top: HostName at index 0, then HostKeyAlias at
        // index 1.
        if (!placed) {
            out.add(0, "  HostName $hostName")
            alias?.let { out.add(1, "  HostKeyAlias $it") }
        }
        return out
    }

    /** The `HostName` an entry carries, if it pins one. */
    fun hostNameOf(body: List<String>): String? =
        body.firstOrNull { it.trim().startsWith("HostName ", true) }?.trim()?.substring("HostName ".length)?.trim()

    /** The key a body pins on its first IdentityFile. */
    fun identityOf(body: List<String>): String? =
        body.firstOrNull { it.trim().startsWith("IdentityFile ", true) }?.trim()
            ?.substring("IdentityFile ".length)?.trim()

    /**
     * A body pinning exactly [file]: any other `IdentityFile` and `IdentitiesOnly`
     * lines are removed and `IdentityFile [file]` with `IdentitiesOnly yes` is
     * added. [file] null = only strip the pin.
     */
    fun withIdentity(body: List<String>, file: String?): List<String> {
        val rest =
            body.filterNot { l ->
                val d = l.trim().lowercase()
                // The trailing space in each prefix means only space-separated lines are stripped.
                d.startsWith("identityfile ") || d.startsWith("identitiesonly ")
            }
        // A null file strips the pin and adds nothing.
        if (file == null) return rest
        // Right after the User line, or at the end when there is none.
        val at = rest.indexOfFirst { it.trim().startsWith("User ", true) }
        // For a body of User then Port, at is 0 and idx is 1, so the two lines go between User and
        // Port.
        val idx = if (at >= 0) at + 1 else rest.size
        return rest.take(idx) + listOf("  IdentityFile $file", "  IdentitiesOnly yes") + rest.drop(idx)
    }

    /** A usable SSH name: lowercase, starts like a hostname, no wildcards, no trailing hyphen. */
    fun valid(name: String): Boolean = NAME.matches(name) && !name.endsWith("-")

    /** The hostname form of a server name. */
    fun slug(name: String): String = Encrypt.hostnameFor(name)

    /** `adjective-noun-NN`, retried a number of times to avoid a taken name. */
    fun generated(taken: Set<String>, random: Random = Random.Default): String {
        repeat(200) {
            // 32 adjectives, 27 nouns and 90 two-digit numbers (10 to 99) give 77,760 names, and
            // the number ending means none ends with a hyphen.
            val name = "${ADJ.random(random)}-${NOUN.random(random)}-${random.nextInt(10, 100)}"
            if (name !in taken) return name
        }
        // After 200 taken draws this falls back to a four-digit name from server-1000 to
        // server-9999.
        return "server-${random.nextInt(1000, 10000)}"
    }

    fun defaultName(taken: Set<String>, random: Random = Random.Default): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        repeat(200) {
            // 36 characters in 4 places give 1,679,616 suffixes.
            val name = "zalvotix-" + (1..4).map { chars[random.nextInt(chars.length)] }.joinToString("")
            if (name !in taken) return name
        }
        // The fallback suffix runs from 10000 to 99998, five digits where the drawn suffix has
        // four.
        return "zalvotix-${random.nextInt(10000, 99999)}"
    }
}
