package org.zalvotix.admin.domains

import org.zalvotix.admin.brand.Brand

/**
 * The safety core of the DNS center: combines the [DnsHost] (read/write the zone) with the
 * [DnsStore] (backups + ownership) to apply changes carefully.
 *
 * The rules: back up before writing, check that the zone hasn't changed since the preview,
 * and refuse plans that have blockers.
 */
class DnsEngine(
    val host: DnsHost,
    private val store: DnsStore,
    /** Used to check a change has spread to the domain's real name servers. Null = only check via
     * the DNS host. */
    private val lookup: DnsLookup?,
    private val now: () -> Long
) {
    /** Plan a set of edits against the zone's current state, with the DNS host's conflict checks
     * included. */
    fun preview(domain: String, edits: List<Edit>): Plan {
        val current = host.read(domain)
        return Planner.plan(domain, current.rrsets, edits, store.own(domain), host::supports,
            host.protectedKeys(current)).let { plan ->
                val hostConflicts = host.conflicts(current, plan.changes)
                // Blockers are de-duplicated only when the host adds conflicts of its own.
                if (hostConflicts.isEmpty()) plan
                else Plan(plan.domain, plan.changes, (plan.blockers + hostConflicts).distinct(),
                    plan.warnings, plan.unchanged, plan.basedOn)
            }
    }

    /** Plan a restore from a backup, as a reviewable plan. */
    fun previewRestore(domain: String, backup: ZoneBackup): Plan {
        val current = host.read(domain)
        return preview(domain, Planner.restoreEdits(current.rrsets, backup.rrsets,
            host.protectedKeys(current)))
    }

    /** The most recent change that can still be undone. */
    fun lastUndoable(domain: String): ChangeLog? =
        store.log(domain).lastOrNull { !it.undone && !it.wasUndo }

    /** Plan undoing a logged change: re-do its effect backwards. Conservative: if a touched
     * record was changed again since then, it is left alone rather than guessed at. */
    fun previewUndo(domain: String, entry: ChangeLog): Plan {
        val current = host.read(domain)
        val byKey = current.rrsets.associateBy { it.key }
        val blockers = mutableListOf<String>()
        val changes = entry.changes.mapNotNull { recorded ->
            val reference = (recorded.after ?: recorded.before)!!
            val key = reference.name + "|" + reference.type
            val cur = byKey[key]
            when {
                // This change removed the record, but it exists again, so restoring the old value
                // would overwrite the newer one.
                recorded.after == null && cur != null -> {
                    blockers += "${key.substringAfter('|')} at ${key.substringBefore('|')} exists " +
                        "again since then, so it is left alone."
                    null
                }
                // Undo is allowed only while the record still equals exactly what this change
                // wrote.
                recorded.after != null &&
                    (cur == null || !Zone.same(cur, recorded.after)) -> {
                    blockers += "The ${key.substringAfter('|')} record at ${key.substringBefore('|')} " +
                        "was changed after ${Brand.name}'s change, so undoing would overwrite something newer."
                    null
                }
                else -> Change(cur, recorded.before)
            }
        }
        // The undo plan is based on this read, so apply refuses it if the zone moves before it is
        // applied.
        return Plan(domain, changes, blockers + host.conflicts(current, changes),
            emptyList(), emptyList(), current.rrsets)
    }

    /**
     * Apply a plan: re-check it's still based on the zone's current state, back up first, write,
     * update ownership, and log.
     * @throws DnsException when the plan is unsafe or has drifted.
     */
    fun apply(domain: String, plan: Plan, reason: String, undoOf: ChangeLog? = null): Applied {
        if (!plan.canApply) throw DnsException("There is nothing safe to apply.")

        val current = host.read(domain)
        // The drift check compares key, TTL and values of every record set, so a TTL change or a
        // reordered value list since the preview also counts as drift and refuses the write.
        if (snapshot(current.rrsets) != snapshot(plan.basedOn))
            throw DnsException("The records changed since you previewed. Look at the preview again.")

        // 1. Back up first, always.
        val backup = ZoneBackup(
            domain = domain, host = host.id, at = now(), reason = reason,
            rrsets = current.rrsets, readOnly = current.readOnly, extras = current.extras
        )
        // The backup is stored before any write, so a restore point exists even when the write
        // below fails part-way.
        store.saveBackup(backup)

        // 2. Write.
        try {
            host.write(domain, plan.changes)
        } catch (e: Exception) {
            // A write can fail part-way. Say how many of the planned edits landed, and roll the
            // landed ones back automatically when that can be done and checked.
            val cause = (e as? DnsException)?.message?.takeIf { it.isNotBlank() }
                ?: "${host.name} did not take the change."
            val totalEdits = plan.changes.size
            val zoneNow = try { host.read(domain) } catch (re: Exception) {
                throw DnsException("$cause I could not read the records back to see what changed. " +
                    "Restore the backup taken just before (Restore backup) if anything looks wrong.")
            }
            // committed = where the zone ended up equals where the edit aimed it.
            val committed = plan.changes.count { change ->
                val cur = zoneNow.rrsets.firstOrNull { it.key == change.key }
                // A removal counts as landed when the key is absent from the zone.
                if (change.after == null) cur == null
                else cur != null && Zone.same(cur, change.after)
            }
            val snapNow = snapshot(zoneNow.rrsets)
            // If the zone still equals the backup, no edit landed and no rollback is attempted.
            if (snapNow == snapshot(backup.rrsets))
                throw DnsException("$cause Nothing was changed.")
            // Plan "back to where the zone was" from the current state through the normal preview
            // checks, write it only if clean, and accept it only if the zone then matches the backup.
            val healed = try {
                // The rollback goes through preview, so the host's conflict checks and protected
                // records apply to it too. It is written only when it has no blockers.
                val rollback = preview(domain, Planner.restoreEdits(zoneNow.rrsets,
                    backup.rrsets, host.protectedKeys(zoneNow)))
                if (rollback.canApply) host.write(domain, rollback.changes)
                // Success counts only if a fresh read matches the backup exactly. Any exception in
                // this block makes it count as not healed.
                snapshot(host.read(domain).rrsets) == snapshot(backup.rrsets)
            } catch (re: Exception) { false }
            throw DnsException(
                when {
                    healed -> "$cause $committed of $totalEdits records had changed; they were " +
                        "put back as they were (checked)."
                    else -> "$cause $committed of $totalEdits records changed and could not be " +
                        "put back automatically. Use Restore backup: the zone was saved just before."
                }
            )
        }

        // 3. Update which values we own: keep owned values that survive the change, and claim
        //    newly added values unless the record is someone else's ([Change.touchesForeign])
        //    or this is an undo.
        val ownership = store.own(domain).associateBy { it.key }.toMutableMap()
        for (change in plan.changes) {
            val key = change.key
            val existing = ownership[key]
            // Only owned values that are still present after the change stay owned. A removal
            // drops ownership of that key.
            val kept = (existing?.values ?: emptyList()).filter {
                it in (change.after?.values ?: emptyList())
            }.toMutableList()
            if (change.after != null && !change.touchesForeign && undoOf == null)
                // Values that were already there before the change are not claimed, and an undo
                // claims nothing new.
                kept += change.after.values.filter { it !in change.before?.values.orEmpty() }
            if (kept.isEmpty()) ownership.remove(key)
            else ownership[key] = RRset(change.name, change.type,
                change.after?.ttl ?: 3600, kept.distinct().sorted())
        }
        store.setOwn(domain, ownership.values.sortedBy { it.key })

        // 4. Log (newest last, keep the most recent 25).
        val summary = plan.changes.joinToString("; ") { "${verb(it.kind)} ${it.type} ${it.name}" }
            .take(300)
        // Mark the log entry being undone so the UI never offers to undo it twice.
        val logged = store.log(domain).map {
            // The entry being undone is found by its timestamp, which is the backup time of the
            // apply that logged it.
            if (undoOf != null && it.at == undoOf.at) it.copy(undone = true) else it
        } + ChangeLog(
            at = backup.at, host = host.id, summary = summary,
            changes = plan.changes.map { LoggedChange(it.before, it.after) },
            wasUndo = undoOf != null
        )
        // Entries older than the last 25 drop out, and so can no longer be undone.
        store.setLog(domain, logged.takeLast(25))

        // 5. Verify what we just wrote.
        return Applied(backup = backup, verification = verify(domain, plan.changes))
    }

    /** Undo the most recent undoable change. */
    fun undo(domain: String): Applied {
        val entry = lastUndoable(domain) ?: throw DnsException("There is nothing to undo.")
        val plan = previewUndo(domain, entry)
        if (!plan.canApply)
            throw DnsException(plan.blockers.firstOrNull() ?: "Nothing to undo.")
        // The undo reason is capped at 200 characters, on top of the 300 character summary limit.
        return apply(domain, plan, "Undo: ${entry.summary}".take(200), undoOf = entry)
    }

    private fun verb(k: ChangeKind) = when (k) {
        ChangeKind.ADD -> "added"
        ChangeKind.CHANGE -> "changed"
        ChangeKind.REMOVE -> "removed"
    }

    /**
     * Check the records we changed are visible, first at the DNS host and then at the domain's
     * own name servers. Best-effort: propagation takes minutes, so "not yet" is a normal answer.
     */
    fun verify(domain: String, changes: List<Change>): List<Verification> {
        // If the host can't be read, whether the record is in the zone stays unknown (null) and
        // the name servers are still asked.
        val hostRset: Map<String, RRset>? = try {
            host.read(domain).rrsets.associateBy { it.key }
        } catch (_: Exception) {
            null
        }
        // The domain's own name servers, if a lookup is available.
        val nameservers = lookup?.nameservers(domain) ?: emptyList()
        return changes.map { change ->
            val after = change.after
            // First: did the host itself show the record after a fresh read?
            val inZone: Boolean? = when {
                hostRset == null -> null
                after == null -> hostRset[change.key] == null
                else -> hostRset[change.key]?.let { Zone.same(it, after) } ?: false
            }
            // When the host itself doesn't show the change, the name servers are not asked.
            if (inZone == false) return@map Verification(change.key, false,
                "${host.name} does not show it after the change.", false)

            // Second: ask the domain's own name servers directly.
            val live = if (lookup != null && nameservers.isNotEmpty())
                lookup.authoritative(domain, Zone.fqdn(change.name, domain), change.type, nameservers)
            else null

            when {
                live == null -> Verification(change.key, null,
                    if (inZone == true) "${host.name} has it. The name servers could not be asked."
                    else "Could not check.", inZone)
                after == null -> {
                    // A removal counts as visible once the name servers return no answers of that
                    // type.
                    val gone = live.of(change.type).isEmpty()
                    Verification(change.key, gone,
                        if (gone) "Gone from the name servers."
                        else "The name servers still show it. It can take a minute.", inZone)
                }
                else -> {
                    // Both sides are normalized, so formatting differences don't fail the match.
                    // Extra values in the answer are allowed; every expected value must be
                    // present.
                    val got = live.of(change.type).map { Zone.norm(change.type, it.data) }.toSet()
                    val ok = after.values.all { it in got }
                    Verification(change.key, ok,
                        if (ok) "The name servers answer with it."
                        else "The name servers do not show it yet. It can take a minute; check again.",
                        inZone)
                }
            }
        }
    }

    /** Key, TTL and values of each record set, for comparing zone states. */
    private fun snapshot(l: List<RRset>): Map<String, Pair<Int, List<String>>> =
        l.associate { it.key to (it.ttl to it.values) }
}
