package org.zalvotix.admin.ssh

/**
 * Parser and candidate pairing for the (read-only) part of `~/.ssh/config` we care about.
 * Pure and Android-free.
 */
object SshConfig {

    /**
     * @param include resolves an `Include` glob pattern to the raw text of each matching file.
     *                Injected so the parser never touches the filesystem.
     * @param depth   guards `Include` recursion.
     */
    fun parse(text: String, include: (String) -> List<String> = { emptyList() }, depth: Int = 0): List<SshHost> {
        val out = ArrayList<SshHost>()
        var names: List<String>? = null
        var opts = HashMap<String, String>()

        fun flush() {
            // Without an open Host or Match block there is nothing to emit.
            val n = names ?: return
            // Drop alias patterns - `Host *` defaults are not connectable.
            val real = n.filter { it.none { c -> c == '*' || c == '?' || c == '!' } }
            // Blocks whose names are all patterns emit nothing, and a Match block, having no
            // names, never does.
            if (real.isNotEmpty()) {
                out.add(
                    SshHost(
                        names = real,
                        hostName = opts["hostname"],
                        port = opts["port"]?.toIntOrNull(),
                        user = opts["user"],
                        identityFile = opts["identityfile"],
                        proxyJump = opts["proxyjump"]?.takeIf { !it.equals("none", ignoreCase = true) },
                        knownHostsFile = opts["userknownhostsfile"],
                        hostKeyAlias = opts["hostkeyalias"],
                    ),
                )
            }
            names = null
            opts = HashMap()
        }

        for (raw in text.lines()) {
            val line = stripComment(raw).trim()
            if (line.isEmpty()) continue
            val (key, value) = splitKeyValue(line)
            when (key) {
                "host" -> { flush(); names = tokens(value) }
                // `host` and `match` scopes close the current block - `Match all` would otherwise
                // inherit an earlier Host's directives onto every alias.
                "match" -> { flush(); names = emptyList() }
                "include" -> if (depth < 8) {
                    // Each included file is parsed on its own; its hosts join the output.
                    for (pattern in tokens(value)) {
                        // Included hosts precede the still-open enclosing block in the output; the
                        // depth cap of 8 stops self-including files.
                        for (t in include(pattern)) out.addAll(parse(t, include, depth + 1))
                    }
                }
                else -> if (names != null && key !in opts) {
                    // First obtained value wins, per ssh_config(5).
                    opts[key] = value.trim().trim('"')
                }
            }
        }
        flush()
        return out
    }

    /** ssh_config(5) accepts `key value`, `key=value`, and `key = value`. */
    private fun splitKeyValue(line: String): Pair<String, String> {
        var i = 0
        // The key ends at the first whitespace or '=', so `Port=22`, `Port 22` and `Port = 22` all
        // give key "port" and value "22".
        while (i < line.length && !line[i].isWhitespace() && line[i] != '=') i++
        val key = line.substring(0, i).lowercase()
        var rest = line.substring(i).trimStart()
        if (rest.startsWith("=")) rest = rest.substring(1).trimStart()
        return key to rest
    }

    /** Strip a trailing `#comment`, ignoring `#` inside a double-quoted value. */
    private fun stripComment(line: String): String {
        var quoted = false
        for (i in line.indices) {
            val c = line[i]
            if (c == '"') quoted = !quoted
            // A '#' counts only at line start or after whitespace, so `a#b` stays whole.
            if (c == '#' && !quoted && (i == 0 || line[i - 1].isWhitespace())) return line.substring(0, i)
        }
        return line
    }

    private fun tokens(s: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quoted = false
        for (c in s) {
            // Quotes group words and are dropped: `"a b" c` gives ["a b", "c"].
            if (c == '"') quoted = !quoted
            else if (c.isWhitespace() && !quoted) {
                if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
            } else cur.append(c)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /**
     * One option per server. A `Host foo` block plus its sibling `Host foo-unlock` is paired
     * under the primary alias and the two already-existing entries are used as-is - nothing is
     * written. A lone `-unlock` block with no primary is offered on its own.
     */
    fun candidates(hosts: List<SshHost>): List<SshCandidate> {
        val consumed = HashSet<SshHost>()
        val out = ArrayList<SshCandidate>()
        // Any block that is another block's -unlock twin is hidden as a standalone option and
        // appears only as its primary's partner.
        for (h in hosts) twin(hosts, h)?.let { consumed.add(it) }
        val seen = HashSet<String>()
        for (h in hosts) {
            if (h in consumed) continue
            // A block reusing an alias already offered is skipped, so the earlier block wins.
            if (h.names.any { it in seen }) continue
            seen.addAll(h.names)
            out.add(SshCandidate(h.primary, h, twin(hosts, h)))
        }
        return out
    }

    /** Resolve an alias the user actually typed (exact match against any configured name). */
    fun resolve(hosts: List<SshHost>, alias: String): SshHost? =
        hosts.firstOrNull { alias in it.names }

    /**
     * First other block holding any of h's names plus "-unlock", in file order.
     */
    private fun twin(hosts: List<SshHost>, h: SshHost): SshHost? =
        hosts.firstOrNull { o -> o !== h && h.names.any { n -> o.names.any { it == "$n-unlock" } } }
}
