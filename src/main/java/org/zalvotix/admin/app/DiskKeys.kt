package org.zalvotix.admin.app

object DiskKeys {

    suspend fun inspect(
        ops: DiskRenewOps, pw: String?,
    ): DiskInspection? {
        // A null disk list makes the whole result null, which is distinct from an inspection that
        // found no disks.
        val all = ops.disks() ?: return null

        val states = all.map { d ->
            val usable = pw != null && ops.opens(d.dev, pw)
            // The non-null assertion holds because usable is only true when pw is non-null. A disk
            // the password can't open gets no slot list.
            val slots = if (!usable) emptyList() else classify(ops, d, pw!!)
            DiskState(d, usable, slots)
        }

        return DiskInspection(states)
    }

    suspend fun classify(ops: DiskRenewOps, d: LuksDisk, pw: String): List<Slot> {
        // If the slot list can't be read, classify yields no slots.
        val numbers = ops.slots(d.dev) ?: return emptyList()

        // A slot that the given password opens: that's your password.
        val mine = numbers.filter { ops.opensSlot(d.dev, it, pw) }.toSet()

        // A slot the disk's keyfile opens: boot plumbing,
        // never to be mistaken for a stranger.
        val keyfile = d.keyFile?.let { kf ->
            numbers.filter { it !in mine && ops.opensSlotWithKeyFile(d.dev, it, kf) }.toSet()
        } ?: emptySet()

        // A slot that is neither yours nor the keyfile's counts as an EXTRA
        // credential only when your password opened a slot of its own and,
        // if the disk has a keyfile, that keyfile was found on a slot too
        // (or every slot is yours). Otherwise such a slot stays UNKNOWN and
        // is never offered for removal.
        val normalUnlock = mine.isNotEmpty() &&
            (d.keyFile == null || keyfile.isNotEmpty() || numbers.all { it in mine })
        return numbers.map { n ->
            val kind = when {
                n in mine -> SlotKind.MINE
                n in keyfile -> SlotKind.KEYFILE
                normalUnlock -> SlotKind.EXTRA
                else -> SlotKind.UNKNOWN
            }
            Slot(n, kind)
        }
    }

    /**
     * Returns null on success, otherwise a message saying why nothing changed or what went wrong.
     */
    suspend fun removeExtra(ops: DiskRenewOps, d: LuksDisk, slot: Int, pw: String): String? {
        // Re-check everything first: the password must still open the volume,
        // and the slot must still be classified as extra.
        if (!ops.opens(d.dev, pw)) {
            return "The password no longer opens ${d.title}, so nothing was removed."
        }
        val now = classify(ops, d, pw)
        val target = now.firstOrNull { it.n == slot }
            ?: return "That password is already gone from ${d.title}."
        if (target.kind != SlotKind.EXTRA) {
            return "It isn't clear who that password belongs to, so it was left in place."
        }
        if (now.none { it.kind == SlotKind.MINE }) {
            return "Your password wasn't found on its own slot, so nothing was removed."
        }

        // The slot is removed using your password, which must still open the volume.
        if (!ops.killSlot(d.dev, slot, pw)) {
            return "The extra password couldn't be removed from ${d.title}."
        }

        // Confirm the password in use still opens the volume.
        if (!ops.opens(d.dev, pw)) {
            // The slot is already gone at this point, so this is reported as a warning rather than
            // as a refusal.
            return "The extra password was removed, but your password no longer opens ${d.title}. " +
                "Check it before restarting the server."
        }
        return null
    }
}
