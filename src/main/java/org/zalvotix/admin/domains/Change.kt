package org.zalvotix.admin.domains

/**
 * One entry in the diff: a record set as it was, paired with the same set as it should be. A null
 * [before] makes it an add, a null [after] a removal; with both present it's a change.
 *
 * [touchesForeign] marks a change to a record this tool doesn't own.
 */
data class Change(val before: RRset?, val after: RRset?, val touchesForeign: Boolean = false) {
    val kind: ChangeKind get() = when {
        before == null -> ChangeKind.ADD
        after == null -> ChangeKind.REMOVE
        else -> ChangeKind.CHANGE
    }

    /**
     * Throws when both sides are null. When both are present, after supplies the name and type,
     * which before shares for the same set.
     */
    val name: String get() = (after ?: before)!!.name
    val type: String get() = (after ?: before)!!.type

    /** Identifies the record set by name and type. */
    val key: String get() = "$name|$type"
}
