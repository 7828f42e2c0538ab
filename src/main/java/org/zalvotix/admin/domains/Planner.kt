package org.zalvotix.admin.domains

import org.zalvotix.admin.brand.Brand

/**
 * Turns the user's intent ("put the website on the host, add mail recommendations")
 * into the concrete record changes that intent needs, and refuses anything that
 * would break the domain.
 *
 * Pure: it needs no network and no provider. It enforces rules such as never
 * deleting other people's work, never making mail checks fail by doubling a TXT,
 * and never putting an alias on the bare name.
 */
object Planner {

    /** TXT record families, told apart by prefix so two different SPF records
     *  on one name are caught. */
    private val families = listOf(
        "v=spf1" to "SPF",
        "v=dmarc1" to "DMARC",
        "v=stsv1" to "MTA-STS",
        "v=tlsrptv1" to "TLS-RPT",
        "v=dkim1" to "DKIM",
    )

    private fun family(v: String): String? {
        val s = v.trim().lowercase()
        return families.firstOrNull { s.startsWith(it.first) }?.second
    }

    /**
     * @param current  what the zone holds right now, as the provider returned it
     * @param edits    the user's intent
     * @param own      the record sets this app believes it wrote on an earlier run.
     *                 Values in [current] that are not also in [own] are not ours
     *                 and are left alone unless the edit is explicit.
     * @param supports whether the DNS host can hold this record type
     * @param protectedKeys record keys that nothing may touch (provider-managed ones)
     */
    fun plan(
        domain: String,
        current: List<RRset>,
        edits: List<Edit>,
        own: List<RRset>,
        supports: (String) -> Boolean,
        protectedKeys: Set<String> = emptySet(),
        alsoBlock: List<String> = emptyList(),
    ): Plan {
        val cur = current.associateBy { it.key }.toMutableMap()
        val ownVals = own.flatMap { o -> o.values.map { "${o.key}|$it" } }.toSet()
        val changes = LinkedHashMap<String, Change>()
        val blockers = ArrayList(alsoBlock)
        val warnings = ArrayList<String>()
        val unchanged = ArrayList<String>()

        for (raw in edits) {
            val name = raw.name.lowercase().ifEmpty { "@" }
            val type = raw.type.uppercase()
            val e = raw.copy(name = name, type = type)

            if (!supports(type) || type in Zone.managedTypes) {
                if (e.optional) {
                    warnings += "Skipped the ${describe(domain, e)}: this DNS host cannot hold ${Zone.typeWords(type).lowercase()} records."
                } else {
                    blockers += "This DNS host cannot hold ${Zone.typeWords(type).lowercase()} records."
                }
                continue
            }
            if (!Zone.validName(name)) {
                blockers += "\"$name\" is not a valid record name."
                continue
            }
            val key = "$name|$type"

            // Provider-managed records are read only: report, never touch. The
            // suppression is surfaced as a blocker so the action is skipped rather
            // than silently dropped.
            if (key in protectedKeys) {
                blockers += "The ${describe(domain, e)} is managed by the DNS host itself."
                continue
            }

            // Work on the state this plan has built so far, not only on `current`,
            // so two edits to one name compose instead of overwriting each other.
            val existing = if (changes.containsKey(key)) changes.getValue(key).after else cur[key]

            // Normalise what the user typed, then refuse values that are not valid
            // for the type.
            val vals = e.values.map { Zone.norm(type, it) }.distinct()
            for (v in vals) {
                val problem = Zone.checkValue(type, v)
                if (problem != null) blockers += "${describe(domain, e)}: $problem"
            }

            // An alias cannot coexist with anything else at the same name.
            if (type == "CNAME" && name == "@" && e.mode != EditMode.DELETE) {
                blockers += "An alias (CNAME) cannot sit on the bare domain. Use an address (A) record there."
                continue
            }
            val others = cur.values.filter { it.name == name && it.type != type }.map { it.type }
            if (e.mode != EditMode.DELETE && e.mode != EditMode.DELETE_VALUES) {
                if (type == "CNAME" && others.any { it !in setOf("RRSIG", "NSEC") } && existing == null) {
                    blockers += "${Zone.fqdn(name, domain)} already has ${others.first()} records, and an alias cannot share a name with other records."
                }
                if (type != "CNAME" && cur["$name|CNAME"] != null && name != "@") {
                    blockers += "${Zone.fqdn(name, domain)} is an alias (CNAME), which cannot share its name with ${Zone.typeWords(type).lowercase()} records."
                }
            }

            val after: RRset? = when (e.mode) {
                EditMode.DELETE -> null
                EditMode.SET -> if (vals.isEmpty()) {
                    blockers += "${describe(domain, e)}: give at least one value."
                    existing
                } else Zone.rrset(name, type, e.ttl, vals)

                EditMode.DELETE_VALUES -> {
                    val left = (existing?.values ?: emptyList()) - vals.toSet()
                    if (left.isEmpty()) null else Zone.rrset(name, type, existing!!.ttl, left)
                }

                EditMode.ADD -> {
                    var base = existing?.values ?: emptyList()
                    // Adding the recommended mail records must not produce two SPF,
                    // two DMARC or two DKIM records on one name, because two of the
                    // same protocol make mail checks fail.
                    if (type == "TXT") {
                        for (v in vals) {
                            val f = family(v) ?: continue
                            val clash = base.filter { family(it) == f && it != v }
                            // Replace our own older record of the same family (e.g.
                            // a previous run); never someone else's.
                            val foreignClash = clash.filter { !isOwn(ownVals, existing!!, it) }
                            if (foreignClash.isNotEmpty()) {
                                blockers += "There is already a different $f record on ${Zone.fqdn(name, domain)}. " +
                                    "Two of them break mail checks. Edit the old one yourself if you want it replaced."
                                continue
                            }
                            base = base - clash.toSet()
                        }
                    }
                    // An alias has exactly one target: adding a second would create
                    // two CNAMEs, which no resolver accepts.
                    if (type == "CNAME" && base.isNotEmpty() && vals.any { it !in base }) {
                        blockers += "${Zone.fqdn(name, domain)} already is an alias for ${base.first().trimEnd('.')}; an alias has exactly one target."
                        existing
                    } else Zone.rrset(name, type, existing?.ttl ?: e.ttl, base + vals)
                }
            }

            if (e.mode == EditMode.DELETE && existing == null) {
                unchanged += "No ${describe(domain, e)} to remove."
                continue
            }

            // Losing records we did not create needs an explicit edit.
            var foreign = false
            if (existing != null && e.mode != EditMode.ADD) {
                val afterVals = after?.values ?: emptyList()
                val lost = existing.values.filter { it !in afterVals }
                val foreignLoss = lost.filter { !isOwn(ownVals, existing, it) }
                if (foreignLoss.isNotEmpty()) {
                    foreign = true
                    if (!e.explicit) {
                        blockers += "The ${describe(domain, e)} has records ${Brand.name} did not create, " +
                            "so it leaves them alone. Edit that record yourself if you mean to change it."
                    }
                }
            }

            val before = changes[key]?.before ?: cur[key]
            if (Zone.same(before, after) && (after == null || (before != null && before.ttl == after.ttl) || e.mode == EditMode.ADD)) {
                unchanged += "The ${describe(domain, e)} is already as wanted."
                changes.remove(key)
                continue
            }
            if (after == null && before == null) continue
            changes[key] = Change(before, after, foreign)
        }

        return Plan(domain, changes.values.toList(), blockers.distinct(), warnings, unchanged, current)
    }

    /**
     * The restore for one domain: the edits that bring the zone back to what it
     * held at the backup. Record sets that differ from the backup are set again,
     * and record sets the backup did not hold are removed, except managed types.
     * Protected keys are never touched.
     */
    fun restoreEdits(
        current: List<RRset>,
        backup: List<RRset>,
        protectedKeys: Set<String>,
    ): List<Edit> {
        val c = current.associateBy { it.key }
        val b = backup.associateBy { it.key }
        val out = ArrayList<Edit>()
        for ((k, v) in b) {
            if (k in protectedKeys) continue
            val old = c[k]
            if (old != null && Zone.same(old, v) && old.ttl == v.ttl) continue
            out += Edit(v.name, v.type, EditMode.SET, v.ttl, v.values, explicit = true)
        }
        for ((k, v) in c) {
            if (k in protectedKeys || k in b || v.type in Zone.managedTypes) continue
            out += Edit(v.name, v.type, EditMode.DELETE, explicit = true)
        }
        return out
    }

    private fun isOwn(ownVals: Set<String>, s: RRset, v: String): Boolean =
        "${s.key}|$v" in ownVals

    private fun describe(domain: String, e: Edit): String =
        "${Zone.typeWords(e.type)} record for ${Zone.fqdn(e.name, domain)}"
}
