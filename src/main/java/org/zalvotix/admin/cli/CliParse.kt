/*
 * Turns a command-line argument list into one of three results: a request to run a command, text
 * to print, or a mistake message. `parse` sorts the tokens into on/off flags, flags with values
 * and plain words. It finds the command whose words fit the plain words, then checks the flags
 * against that command's options. The `specs` table drives matching in `parse` and `match` and the
 * text built by `helpAll` and `helpOne`, so a command added there is matched and listed with no
 * other change.
 */
package org.zalvotix.admin.cli

import org.zalvotix.admin.brand.Brand

/** The command-line commands: what each one looks like, how typed arguments are read, and the help text. */
object CliParse {

  /**
   * Each entry gives an id, the typed words (a `<...>` word takes a value), a group, a summary,
   * option triples (text, description, required), an example and notes. The group must be "Look",
   * "Change" or "Open", or `helpAll` never lists it. An option's key is its text up to the first
   * space. A valued option's key must also be in `flagsWithValue`, or `parse` turns it away as
   * unknown.
   */
  val specs: List<CliSpec> = listOf(
    CliSpec("servers", "servers", "Look", "Your servers: address, whether they answer, the company and the plan", example = "${Brand.cliName} servers"),
    CliSpec("server.status", "server <name> status", "Look", "What still needs you on a server (the Setup list)", example = "${Brand.cliName} server \"Home box\" status"),
    CliSpec("domains", "domains", "Look", "Your domains: server, who answers their DNS, whether it is linked, what to improve", example = "${Brand.cliName} domains"),
    CliSpec("domain.records", "domain <name> records", "Look", "The DNS records a domain wants, and what is found", example = "${Brand.cliName} domain example.org records"),
    CliSpec("providers", "providers", "Look", "The companies you linked and how each one stands", example = "${Brand.cliName} providers"),
    CliSpec("keys.list", "keys list", "Look",
      "The keys on this computer (public halves only) and which of your servers each one opens", example = "${Brand.cliName} keys list"),
    CliSpec(
      "domain.fix", "domain <name> fix", "Change",
      "Sets up the missing records and puts back the ones ${Brand.name} made, the same as the page's automatic fix",
      notes = listOf(
        "Records someone set another way are left as they are.",
        "A backup is made first.",
      ),
      example = "${Brand.cliName} domain example.org fix",
    ),
    CliSpec(
      "dns.move", "dns move <domain>", "Change", "Moves a domain's DNS to another company you linked",
      options = listOf(Triple("--to <company>", "The company that takes the DNS, as named in providers", true)),
      notes = listOf(
        "Existing records are copied across so mail and sites keep working.",
        "Switching the name servers at the registrar waits for your yes in the app window.",
      ),
      example = "${Brand.cliName} dns move example.org --to deSEC",
    ),
    CliSpec(
      "resize", "resize <server>", "Change",
      "Prices a bigger plan for a rented server, and asks for your yes in the app to buy it",
      listOf(
        Triple("--plan <plan>", "The plan to move to, as named by the company (for example VPS-2)", true),
        Triple("--price-only", "Only show the price; do not ask for a yes", false),
      ),
      "${Brand.cliName} resize \"Home box\" --plan VPS-2 --price-only",
      listOf("Nothing is ever bought from the command line. The yes is given in the app window."),
    ),
    CliSpec(
      "keys.helper", "keys helper", "Change",
      "Makes this computer's helper key (a plain file in ~/.ssh, so scripts keep working while the app is locked) and adds it to servers",
      options = listOf(Triple("--servers <a,b>", "Server names separated by commas; without it, every server", false)),
      notes = listOf(
        "The key is recorded as yours, so the app doesn't flag it.",
        "A server that already has it is left as it is.",
      ),
      example = "${Brand.cliName} keys helper --servers \"Home box,Backup\"",
    ),
    CliSpec(
      "server.add", "server add", "Change",
      "Adds a server you already have, the same steps as Add a server: its web address first, then login, ZalvoTix, the DNS records and padlock, pairing, and a Backup Server",
      options = listOf(
        Triple("--address <ip>", "The server's IP address or name", true),
        Triple("--domain <name>", "The web address to set up at your linked DNS company", false),
        Triple("--dns <company>", "The DNS company, if the domain isn't linked yet", false),
        Triple("--name <name>", "What to call it", false),
        Triple("--user <login>", "The login (default root)", false),
        Triple("--port <n>", "The SSH port (default 22)", false),
        Triple("--key <file>", "A key file on this computer that logs in the first time", false),
        Triple("--backup <server>", "A Backup Server to pair it with", false),
        Triple("--wait-cert <name>", "A web name on the domain to wait for with a good certificate", false),
        Triple("--trust-host-key", "Trust the server's identity the first time it is seen (a brand new server)", false),
      ),
      example = "${Brand.cliName} server add --address 203.0.113.5 --domain restore.example.org --backup \"Backup Server 1\"",
      notes = listOf(
        "It runs in the background and takes several minutes. Watch it with: ${Brand.cliName} server add progress",
        "Nothing here spends money or deletes, so it doesn't wait for a yes. LibreVault must be unlocked.",
      ),
    ),
    CliSpec("server.add.progress", "server add progress", "Look", "How the server being added is getting on", example = "${Brand.cliName} server add progress"),
    CliSpec(
      "domain.records.remove", "domain <name> records remove", "Change",
      "Takes out the records ${Brand.name} made for a server at the DNS company (a backup of the old zone is kept first)",
      listOf(Triple("--yes", "Yes, remove them (without it, only says what would go)", false)),
      notes = listOf("Only the records this server wants and that are there are removed. Anything else in the zone is left as it is."),
      example = "${Brand.cliName} domain example.org records remove --yes",
    ),
    CliSpec(
      "domain.record.remove", "domain <name> record remove", "Change",
      "Takes out one record of a domain at the DNS company (a backup of the old zone is kept first), for a record no server wants any more",
      listOf(
        Triple("--type <A|AAAA|CNAME|TXT|MX|CAA>", "The record's type", true),
        Triple("--at <name>", "Where it sits inside the domain: @ for the domain itself, or a name such as www", true),
        Triple("--value <value>", "Its value, exactly as it is shown", true),
        Triple("--yes", "Yes, remove it (without it, only says what would happen)", false),
      ),
      example = "${Brand.cliName} domain example.org record remove --type A --at @ --value 203.0.113.9 --yes",
      notes = listOf("Only that one value of that one record is taken out. Everything else in the zone is left as it is."),
    ),
    CliSpec(
      "domain.zone", "domain <name> zone", "Look",
      "Lists every record the DNS company holds for a domain, exactly as this app reads them, and the domains the linked key can see (read only)",
      example = "${Brand.cliName} domain example.org zone",
    ),
    CliSpec(
      "domain.forget", "domain <name> forget", "Change",
      "Takes a domain out of this app. Nothing changes at the DNS company",
      example = "${Brand.cliName} domain example.org forget",
    ),
    CliSpec(
      "server.remove", "server <name> remove", "Change",
      "Removes a server from this computer only: it signs this device out of it and forgets its keys here. Nothing is deleted on the server or anywhere shared",
      listOf(
        Triple("--unreachable", "For a server that is gone or can't be reached: forget it here without trying to sign out of it", false),
        Triple("--yes", "Yes, remove it (without it, only says what would happen)", false),
      ),
      example = "${Brand.cliName} server \"Home box\" remove --yes",
    ),
    CliSpec(
      "server.login", "server <name> login", "Change",
      "Changes the login this app uses for a server you already have (the SSH user, and its port). Nothing on the server changes",
      listOf(
        Triple("--user <user>", "The SSH user: on a ZalvoTix server the login ${Brand.name} looks after, often zalvotix", true),
        Triple("--port <port>", "Its SSH port (default: as it is)", false),
      ),
      notes = listOf("Only this computer's entry for the server changes. The next look at the server uses the new login."),
      example = "${Brand.cliName} server \"Home box\" login --user zalvotix",
    ),
    CliSpec(
      "server.restore", "server <name> restore", "Change",
      "Looks into the Backup Server this server is paired to (read only) and, with --yes, brings its apps back from there",
      listOf(
        Triple("--run <backup>", "Which backup to use (default: the newest)", false),
        Triple("--app <app>", "Only this app (default: every app in the copy)", false),
        Triple("--yes", "Yes, restore (without it, only says what the copy holds)", false),
      ),
      notes = listOf(
        "The Backup Server is only read from: nothing on it is written, moved or deleted.",
        "Restoring changes the server it is run for, so it waits for --yes.",
      ),
      example = "${Brand.cliName} server \"Restore test\" restore --app ntfy --yes",
    ),
    CliSpec("server.restore.progress", "server <name> restore progress", "Look", "How the restore that was started for a server is getting on", example = "${Brand.cliName} server \"Restore test\" restore progress"),
    CliSpec(
      "server.source.remove", "server <name> source <source> remove", "Change",
      "On a Backup Server, takes one source away with LibreBackup's own remove: its login, entry and staging. The backups it holds are kept unless --purge",
      listOf(
        Triple("--purge", "Also delete the backups it holds (cannot be undone)", false),
        Triple("--yes", "Yes, remove it (without it, only says what is there)", false),
      ),
      notes = listOf("Only the named source is touched. Other sources and their backups are left as they are."),
      example = "${Brand.cliName} server \"Backup Server 1\" source restore-test remove --purge --yes",
    ),
    CliSpec(
      "console", "console <server>", "Open", "Opens the hosting company's console for a server",
      example = "${Brand.cliName} console \"Home box\"",
    ),
  )

  private val flagsWithValue = setOf(
    "--to", "--plan", "--servers", "--address", "--domain", "--dns", "--name", "--user", "--port", "--key",
    "--backup", "--wait-cert", "--run", "--app", "--type", "--at", "--value",
  )
  private val flagsAlone = setOf("--json", "--help", "-h", "--price-only")

  /**
   * Works in two passes. First it scans every token, so flags may come before, between or after
   * the command words. Then it matches the words to a command and checks that command's options.
   * Each wrong input ends at the first problem with a `CliParsed.Mistake` holding a hint.
   */
  fun parse(argv: List<String>): CliParsed {
    var json = false; var help = false; var priceOnly = false; var trust = false
    var yes = false; var purge = false; var unreachable = false
    val values = HashMap<String, String>(); val words = ArrayList<String>()
    var i = 0
    while (i < argv.size) {
      val a = argv[i]
      when {
        a == "--json" -> json = true
        a == "--help" || a == "-h" -> help = true
        a == "--price-only" -> priceOnly = true
        a == "--trust-host-key" -> trust = true
        a == "--yes" -> yes = true
        a == "--purge" -> purge = true
        a == "--unreachable" -> unreachable = true
        // The `--flag=value` form splits at the first '=', so `--value=a=b` stores "a=b", and
        // `--to=` stores an empty value that still counts as given.
        a.startsWith("--") && a.contains('=') && a.substringBefore('=') in flagsWithValue ->
          values[a.substringBefore('=')] = a.substringAfter('=')
        // A valued flag takes the next token, so `--at www` stores "www" and the extra `i++` here
        // steps past it. Giving the same flag twice keeps the later value.
        a in flagsWithValue -> {
          val v = argv.getOrNull(i + 1)
          // A next token that starts with "--", or no next token at all, is treated as a missing
          // value. So a value can never begin with two dashes unless the `=` form is used.
          if (v == null || v.startsWith("--")) return CliParsed.Mistake("$a needs a value after it. Type ${Brand.cliName} help to see how.")
          values[a] = v; i++
        }
        // Any other dash token is refused, but a lone "-" has length 1 and falls through to become
        // a plain word.
        a.startsWith("-") && a.length > 1 -> return CliParsed.Mistake("I don't know the option $a. Type ${Brand.cliName} help to see what there is.")
        else -> words.add(a)
      }
      i++
    }
    // With no plain words, only an empty argument list or a help flag prints the full help. For
    // example, `--json` on its own is a mistake.
    if (words.isEmpty()) {
      return if (help || argv.isEmpty()) CliParsed.Say(helpAll())
      else CliParsed.Mistake("Type a command. ${Brand.cliName} help lists them.")
    }
    // `help <command>` tries three lookups in turn. First it tries the command's fixed words with
    // placeholders left out, so "help domain records" finds `domain <name> records`. Next, for a
    // single word, it takes the first command starting with it, so "help server" gives `server
    // <name> status`. Last, it does a full match with values filled in.
    if (words[0] == "help") {
      val rest = words.drop(1)
      if (rest.isEmpty()) return CliParsed.Say(helpAll())
      val spec = specs.firstOrNull { it.words.filter { w -> !w.startsWith("<") } == rest }
        ?: specs.firstOrNull { rest.size == 1 && it.words[0] == rest[0] }
        ?: match(rest)?.first
        ?: return CliParsed.Mistake("There is no command called ${rest.joinToString(" ")}. Type ${Brand.cliName} help to see them all.")
      return CliParsed.Say(helpOne(spec))
    }
    // If nothing fits, the first command sharing the first word gives its usage as a hint. For
    // example, `domain example.org` with no action points at `domain <name> records`.
    val (spec, got) = match(words) ?: run {
      val near = specs.firstOrNull { it.words[0] == words[0] }
      return CliParsed.Mistake(
        if (near != null) "That is not how ${near.words[0]} is typed. Try: ${near.usage}"
        else "There is no command called ${words[0]}. Type ${Brand.cliName} help to see them all.",
      )
    }
    // Help for a fully matched command is shown before the required options are checked, so
    // `server add --help` works without `--address`.
    if (help) return CliParsed.Say(helpOne(spec))
    // The request's arguments start with the placeholder values from `match`. Valued options are
    // added under their name without the leading dashes, and on/off options under fixed camelCase
    // keys set to "true".
    val args = HashMap(got)
    for ((opt, _, required) in spec.options) {
      val key = opt.substringBefore(' ')
      when (key) {
        "--price-only" -> { if (priceOnly) args["priceOnly"] = "true" }
        "--trust-host-key" -> { if (trust) args["trustHostKey"] = "true" }
        "--yes" -> { if (yes) args["yes"] = "true" }
        "--unreachable" -> { if (unreachable) args["unreachable"] = "true" }
        "--purge" -> { if (purge) args["purge"] = "true" }
        else -> {
          val v = values[key]
          // For example, `dns move example.org` without `--to` stops here and shows the example
          // from the spec.
          if (v == null && required) return CliParsed.Mistake("${spec.words.first()} needs $key. Try: ${spec.example}")
          if (v != null) args[key.removePrefix("--")] = v
        }
      }
    }
    // Every valued flag that was typed must belong to the matched command. For example, `servers
    // --plan VPS-2` is refused, naming the flag and the command's first word.
    for (k in values.keys) if (spec.options.none { it.first.substringBefore(' ') == k })
      return CliParsed.Mistake("$k is not used by ${spec.words.first()}. Try: ${spec.example}")
    // This is checked apart from the loop above because `--price-only` is an on/off flag and never
    // goes into `values`.
    if (priceOnly && spec.options.none { it.first == "--price-only" })
      return CliParsed.Mistake("--price-only is only for resize. Try: ${spec.example}")
    // `--json` is allowed with every command and is passed on as a separate setting rather than as
    // an argument.
    return CliParsed.Run(CliRequest(spec, args, json))
  }

  /** Finds the command whose words fit [w]; `<...>` words take the typed value, `<server>` under the key "name". */
  private fun match(w: List<String>): Pair<CliSpec, Map<String, String>>? {
    for (s in specs) {
      // Only commands with exactly as many words as were typed are tried, so `domain x records`
      // and `domain x records remove` can never match each other.
      val p = s.words; if (p.size != w.size) continue
      val got = HashMap<String, String>(); var ok = true
      for (k in p.indices) when {
        // The angle brackets are trimmed off to form the key. `<server>` is stored as "name", so
        // `console <server>` and `server <name> …` both hand over the server under the same key.
        p[k].startsWith("<") -> { val n = p[k].trim('<', '>'); got[if (n == "server") "name" else n] = w[k] }
        p[k] != w[k] -> { ok = false; break }
      }
      // The first fitting command in `specs` wins, so the table's order decides between commands
      // that fit the same words.
      if (ok) return s to got
    }
    return null
  }

  /**
   * Builds the full listing in three fixed groups, each preceded by a blank line and its name, and
   * ends with the spending and deleting notice.
   */
  fun helpAll(): String {
    val sb = StringBuilder()
    sb.appendLine("${Brand.name} on the command line")
    sb.appendLine("Commands go to the ${Brand.name} app that is open on this computer, so it must be open.")
    sb.appendLine("Add --json to any command for the answer as JSON. Type ${Brand.cliName} help <command> for the details.")
    for (g in listOf("Look", "Change", "Open")) {
      sb.appendLine(); sb.appendLine(g)
      val rows = specs.filter { it.group == g }
      // A row is the command pattern followed by its options, with optional ones in square
      // brackets, so `resize` shows as "resize <server> --plan <plan> [--price-only]".
      val row = { s: CliSpec -> s.pattern + s.options.joinToString("") { if (it.third) " " + it.first else " [" + it.first + "]" } }
      // `maxOf` needs at least one command in each group, and the widest row sets the column for
      // the whole group.
      val w = rows.maxOf { row(it).length }
      // Summaries line up four spaces past the widest row. With a widest row of 40 characters,
      // every summary starts after 2 + 44 characters.
      for (s in rows) sb.appendLine("  " + row(s).padEnd(w + 4) + s.summary)
    }
    sb.appendLine()
    sb.append("Spending money and deleting always wait for your yes in the app window.")
    // `trimEnd` removes only trailing whitespace, so the text ends right after the notice.
    return sb.toString().trimEnd()
  }

  /**
   * Shows the usage line, the summary with a full stop, the options, the notes and an example,
   * each part separated by a blank line.
   */
  fun helpOne(s: CliSpec): String {
    val sb = StringBuilder()
    sb.appendLine(s.usage); sb.appendLine(); sb.appendLine("${s.summary}.")
    // For example, the longest option of `domain <name> record remove` is 32 characters long, so
    // `w` is 34. A command with no options uses 18.
    val w = maxOf(18, (s.options.maxOfOrNull { it.first.length } ?: 0) + 2)
    if (s.options.isNotEmpty()) {
      sb.appendLine(); sb.appendLine("Options")
      // Option names are padded to 18 characters, or the longest name and two spaces, before their descriptions.
      for ((o, d, _) in s.options) sb.appendLine("  " + o.padEnd(w) + d)
    }
    // The `--json` line is always added. For a command with no options it follows the summary
    // directly, with no "Options" heading.
    sb.appendLine("  " + "--json".padEnd(w) + "The answer as JSON")
    // The notes are printed as they are, one per line, with no full stop added.
    if (s.notes.isNotEmpty()) { sb.appendLine(); s.notes.forEach { sb.appendLine(it) } }
    // The help ends with the example and no trailing line break, unlike the lines before it.
    sb.appendLine(); sb.append("Example: ${s.example}")
    return sb.toString()
  }
}
